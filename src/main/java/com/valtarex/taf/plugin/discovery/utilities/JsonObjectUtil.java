/*
 * Copies Jackson trees by serialising and re-parsing them. It can also strip from such a copy the
 * top-level fields whose names start with an underscore, leaving the input unchanged.
 */
package com.valtarex.taf.plugin.discovery.utilities;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonObjectUtil {
	
	private static final ObjectMapper MAPPER = new ObjectMapper(); 
	
	private final static Logger LOGGER = LoggerFactory.getLogger(JsonObjectUtil.class);
	
    private JsonObjectUtil() { 
        super();
    }
    
	public static JsonNode deepCopyJsonNode(JsonNode jsonNode) {
		JsonNode copiedNode = null;
		try {
			// Round-tripping through text gives a copy that shares no nodes with the input. A
			// parse failure is logged and null is returned.
			copiedNode = MAPPER.readValue(jsonNode.toString(), JsonNode.class);
		} catch (IOException e) {
			LOGGER.error("Unable to copy node", e);
		}
		
		return copiedNode;
	}
	
	public static ObjectNode copyWithoutPrivateFields(JsonNode resource) {
	    List<String> privateFieldNames = new ArrayList<>();
        Iterator<String> fieldNames = resource.fieldNames();
	    while(fieldNames.hasNext()) {
	        String field = fieldNames.next();
	        if (field.startsWith("_")) {
	            privateFieldNames.add(field);
	        }
	    }
	    
	    // Only top-level names are removed, so {"_id":1,"name":"x","meta":{"_v":2}} becomes
	    // {"name":"x","meta":{"_v":2}}. The input must be an object node for the cast to succeed.
	    return ((ObjectNode)deepCopyJsonNode(resource)).remove(privateFieldNames);
	}
}
