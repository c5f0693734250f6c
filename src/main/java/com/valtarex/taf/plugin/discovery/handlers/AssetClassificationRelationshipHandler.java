/*
 * Stops a parent-to-child classification link from being deleted while one of the parent's
 * detection tasks assigns the child's programmatic name. AssetClassificationHandler also calls the
 * check for each parent link when a whole classification is deleted.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_PROGRAMMATIC_NAME;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSIGNING_CLASSIFICATION_PROGRAMMATIC_NAME;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.DETECTION_TASK_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.SOURCE_DIRECTION;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.TARGET_DIRECTION;

import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class AssetClassificationRelationshipHandler implements OnBeforeDelete {

    @Autowired
    DomainServiceFactory domainServiceFactory;

    @Override
    public JsonNode onBeforeDelete(JsonNode relationship) {
        DomainService classifications = domainServiceFactory.get(ASSET_CLASSIFICATION_SERVICE);
        // The child is the relationship's targetId; it is loaded so its programmaticName can be
        // compared.
        JsonNode childClassification = classifications.getById(relationship.get(TARGET_DIRECTION).asText(), null);

        validateDetectionTasksNotMappedToChildClassification(childClassification, relationship);

        return relationship;
    }

    /**
     * Looks up the detection tasks linked from the relationship's sourceId (the parent) through
     * the classification detection relationship service. It throws BAD_REQUEST, naming the parent
     * id, on the first task whose assigningClassificationProgrammaticName equals the child's
     * programmaticName. It returns normally when none match or the parent has no tasks.
     */
    public void validateDetectionTasksNotMappedToChildClassification(JsonNode childClassification, JsonNode relationship) {
        ArrayNode parentDetectionTasks = DiscoveryDatabaseUtility.getRelationshipsById(relationship.get(SOURCE_DIRECTION).asText(), SOURCE_DIRECTION, CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE, DETECTION_TASK_SERVICE, domainServiceFactory);

        for (JsonNode detectionTask : parentDetectionTasks) {
            if (detectionTask.get(ASSIGNING_CLASSIFICATION_PROGRAMMATIC_NAME).equals(childClassification.get(ASSET_CLASSIFICATION_PROGRAMMATIC_NAME))) {
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.error.parent-classification-detection-relationship.existing.relationship.found", relationship.get(SOURCE_DIRECTION).asText());
            }
        }
    }
}
