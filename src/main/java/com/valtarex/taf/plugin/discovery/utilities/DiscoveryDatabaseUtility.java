/*
 * Helpers over DomainService lookups build equality filters as one-property JSON query strings and
 * read whole result sets page by page into an ArrayNode. They also resolve relationship records
 * holding sourceId and targetId to the objects on their other side. The relationship methods
 * funnel into getRelationshipsById with an optional Sort, which loads links through
 * getAllEntitiesInService and then fetches each linked object by id. Timestamps are formatted as
 * ISO-8601 strings in UTC.
 */
package com.valtarex.taf.plugin.discovery.utilities;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class DiscoveryDatabaseUtility {

    private static final String OBJECT_ID = "_id";
    private static final int PAGE_SIZE = 1000;
    
    private final static Logger LOGGER = LoggerFactory.getLogger(DiscoveryDatabaseUtility.class);
    
    private DiscoveryDatabaseUtility() {
        super();
    }

    /**
     * Requires the object to carry an _id field, and delegates with no sort.
     */
    public static ArrayNode getRelationshipsByObject(JsonNode object, String objectRelationshipDirection,
            String relationshipServiceName, String otherSideObjectServiceName,
            DomainServiceFactory domainServiceFactory) {
        
        String objectId = object.get(OBJECT_ID).asText();
        
        return getRelationshipsById(objectId, objectRelationshipDirection, relationshipServiceName, otherSideObjectServiceName, 
                domainServiceFactory, null);
    }
    
    public static ArrayNode getRelationshipsById(String objectId, String objectRelationshipDirection,
            String relationshipServiceName, String otherSideObjectServiceName,
            DomainServiceFactory domainServiceFactory) {
        
        return getRelationshipsById(objectId, objectRelationshipDirection, relationshipServiceName, otherSideObjectServiceName, 
                domainServiceFactory, null);
    }

    public static ArrayNode getRelationshipsById(String objectId, String objectRelationshipDirection,
            String relationshipServiceName, String otherSideObjectServiceName,
            DomainServiceFactory domainServiceFactory, Sort sort) {
        
        DomainService otherSideObjectService = domainServiceFactory.get(otherSideObjectServiceName);
        
        Filter filter = new Filter();
        // Matches relationships whose field named by the direction (sourceId or targetId) equals
        // the id, for example {"sourceId":"42"}.
        filter.setQuery(buildEqualityQuery(objectRelationshipDirection, objectId)); 

        String inverseRelationshipDirection = null;
        
        // The other end of each link is read from the opposite field. Only sourceId and targetId
        // are mapped, so any other direction leaves this null.
        if ("sourceId".equals(objectRelationshipDirection)){
            inverseRelationshipDirection = "targetId";
        } else if ("targetId".equals(objectRelationshipDirection)){
            inverseRelationshipDirection = "sourceId";
        }

        ArrayNode otherSideObjects = JsonNodeFactory.instance.arrayNode();
        
        ArrayNode relationships = getAllEntitiesInService(filter, relationshipServiceName, domainServiceFactory, sort);
        
        // Each linked object is fetched one at a time. Ids that no longer resolve are skipped, so
        // the result can be shorter than the relationship list.
        for (JsonNode relationship : relationships) {
            String otherSideObjectId = relationship.get(inverseRelationshipDirection).asText();
            JsonNode otherSideObject = otherSideObjectService.getById(otherSideObjectId, null);
            if (otherSideObject != null) {
                otherSideObjects.add(otherSideObject);
            }
        }
        
        return otherSideObjects;
        
    }
    
    
    public static String getIdInFindOnebyProperty(String propertyName,
            String nameValue, String serviceName,
            DomainServiceFactory domainServiceFactory) {
        
        // Query for entity already existing by property name in the database.
        String query = buildEqualityQuery(propertyName, nameValue);
    
        Filter filter = new Filter();
        filter.setQuery(query);
        LOGGER.debug("Filter: {}  to find object by service: {}", filter.getQuery(), serviceName);
        
        // Returns the _id of one matching entity, or null when none match.
        return getFirstItemIdOnServiceByFilter(filter, serviceName, domainServiceFactory);
    }

    public static String getFirstItemIdOnServiceByFilter(Filter filter, String serviceName,
            DomainServiceFactory domainServiceFactory) {
        DomainService domainService = domainServiceFactory.get(serviceName);
        
        // Asks only for the first page with a single element, so when several entities match, the
        // one returned depends on the service's default order.
        Page<JsonNode> page = domainService.getPage(new PageRequest(0, 1), filter);
        List<JsonNode> collection = page.getContent();
        
        LOGGER.debug("Collection content: {}", collection);
    
        String firstItemId = null;
        if (!collection.isEmpty()) {
            // will only be one id 
            firstItemId = collection.get(0).get(OBJECT_ID).asText();
        }
        return firstItemId;
    }
    
    public static String getUTCDateTimeAsString(Date time) {
        
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();
        // Formats the epoch millis in UTC with milliseconds, whatever the JVM's default zone is.
        return fmt.print(time.getTime());
    }
    
    public static ArrayNode getAllEntitiesInService(Filter filter, String serviceName, DomainServiceFactory domainServiceFactory) {
        return getAllEntitiesInService(filter, serviceName, domainServiceFactory, null);
    }
    
    public static ArrayNode getAllEntitiesInService(Filter filter, String serviceName, DomainServiceFactory domainServiceFactory, Sort sort) {
        
        ArrayNode results = JsonNodeFactory.instance.arrayNode();
        DomainService service = domainServiceFactory.get(serviceName);
        int pageCount = 0;
        
        Page<JsonNode> page;
        
        // Keeps reading while a page comes back full. For 2500 matches, pages 0, 1 and 2 return
        // 1000, 1000 and 500, and the loop stops. For exactly 2000, a third, empty page is fetched
        // before stopping.
        do {
            // A null sort leaves the paging order to the service.
            page = service.getPage(new PageRequest(pageCount, PAGE_SIZE, sort), filter);
            for (JsonNode entity : page) {
                results.add(entity);
            }
            pageCount += 1;
        } while (page.getNumberOfElements() >= PAGE_SIZE);
        
        return results;
        
    }
    
    private static String buildEqualityQuery(String propertyName, String value) {
        ObjectNode query = JsonNodeFactory.instance.objectNode();
        // Jackson escapes the value, so a value containing a quote still produces a valid
        // one-field JSON object such as {"name":"a\"b"}.
        query.put(propertyName, value);
        return query.toString();
    }
    
    public static JsonNode buildRelationship(String sourceId, String targetId) {
        
        // The relationship carries only the two ids, and persisting it is left to the caller.
        ObjectNode relationship = JsonNodeFactory.instance.objectNode();
        
        relationship.set("sourceId", new TextNode(sourceId));
        relationship.set("targetId", new TextNode(targetId));
        
        return relationship;
    }
    
}
