// Stand-in for the host platform's API (not the host's own code): relationship housekeeping.
package com.valtarex.mtp.commons.api.db;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class DatabaseUtility {

    private DatabaseUtility() {
    }

    /**
     * Deletes the relationships whose direction field ("sourceId" or "targetId") holds the object's
     * _id.
     */
    public static void deleteRelationships(JsonNode object, String direction, String objectServiceName,
            String relationshipServiceName, DomainServiceFactory domainServiceFactory) {
        ObjectNode query = JsonNodeFactory.instance.objectNode();
        query.set(direction, object.get("_id"));
        Filter filter = new Filter();
        filter.setQuery(query.toString());
        domainServiceFactory.get(relationshipServiceName).delete(filter);
    }
}
