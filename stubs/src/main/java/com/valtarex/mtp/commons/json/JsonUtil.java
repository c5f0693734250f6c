// Stand-in for the host platform's API (not the host's own code): JSON helpers.
package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static ObjectNode createObjectNode() {
        return JsonNodeFactory.instance.objectNode();
    }

    /**
     * Deep-merges update into target in place and returns target: objects are merged field by
     * field, any other value replaces the target's.
     */
    public static JsonNode merge(JsonNode target, JsonNode update) {
        Iterator<Map.Entry<String, JsonNode>> fields = update.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode existing = target.get(field.getKey());
            if (existing != null && existing.isObject() && field.getValue().isObject()) {
                merge(existing, field.getValue());
            } else {
                ((ObjectNode) target).set(field.getKey(), field.getValue());
            }
        }
        return target;
    }
}
