/*
 * Before a discovered object is deleted, removes the discovery protocol relationships that name it
 * as sourceId, then returns the object unchanged.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.DISCOVERED_OBJECTS_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.DISCOVERY_PROTOCOL_RELATIONSHIP_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.SOURCE_DIRECTION;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.beans.factory.annotation.Autowired;

public class DiscoveredObjectsHandler implements OnBeforeDelete {
    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Override
    public JsonNode onBeforeDelete(JsonNode jsonNode) {
        // Only links where the object is the sourceId are deleted here; links naming it as
        // targetId are not touched by this call.
        DatabaseUtility.deleteRelationships(jsonNode, SOURCE_DIRECTION, DISCOVERED_OBJECTS_SERVICE, DISCOVERY_PROTOCOL_RELATIONSHIP_SERVICE, domainServiceFactory);
        return jsonNode;
    }
}
