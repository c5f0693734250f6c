/*
 * Guards deletes and updates of asset classifications against breaking detection-task mappings. A
 * delete is refused while the classification is the source of any classification detection
 * relationship. It is also refused while a parent classification's detection task assigns this
 * classification's programmatic name; only when both checks pass are its parent and child links
 * removed. An update that changes the programmatic name is refused while a parent's detection task
 * still assigns the old name. The per-parent delete check is shared with
 * AssetClassificationRelationshipHandler, which runs it when a single parent link is deleted.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_PROGRAMMATIC_NAME;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSIGNING_CLASSIFICATION_PROGRAMMATIC_NAME;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.DETECTION_TASK_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.OBJECT_ID;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.SOURCE_DIRECTION;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.TARGET_DIRECTION;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class AssetClassificationHandler implements OnBeforeDelete, OnBeforeUpdate {

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private AssetClassificationRelationshipHandler classificationRelationshipHandler;

    @Override
    public JsonNode onBeforeDelete(JsonNode classification) {

        // A non-null id means at least one classification detection relationship still names this
        // classification as its sourceId, so the delete stops here.
        if (DiscoveryDatabaseUtility.getIdInFindOnebyProperty(SOURCE_DIRECTION,
                classification.get("_id").asText(),
                CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE,
                domainServiceFactory) != null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.error.classification-detection-relationship.existing.relationship.found");
        }
        // Both checks run before any relationship is deleted, so a rejected delete leaves every
        // link in place.
        validateParentHasNoDetectionTasksMappedForChild(classification);

        // Removes the links where this classification is the child (targetId), then those where it
        // is the parent (sourceId).
        DatabaseUtility.deleteRelationships(classification, TARGET_DIRECTION, ASSET_CLASSIFICATION_SERVICE, ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE, domainServiceFactory);
        DatabaseUtility.deleteRelationships(classification, SOURCE_DIRECTION, ASSET_CLASSIFICATION_SERVICE, ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE, domainServiceFactory);

        return classification;
    }

    @Override
    public JsonNode onBeforeUpdate(JsonNode classification) {
        DomainService classifications = domainServiceFactory.get(ASSET_CLASSIFICATION_SERVICE);
        // Loads the stored version by _id so the incoming programmatic name can be compared with
        // the current one.
        JsonNode oldClassification = classifications.getById(classification.get(OBJECT_ID).asText(), null);

        // JsonNode.equals compares values, so an unchanged name, e.g. "router" to "router", skips
        // the check; "router" to "switch" runs it against the stored "router".
        if (!oldClassification.get(ASSET_CLASSIFICATION_PROGRAMMATIC_NAME).equals(classification.get(ASSET_CLASSIFICATION_PROGRAMMATIC_NAME))) {
            validateNameChangeIsSafe(oldClassification);
        }

        return classification;
    }

    /**
     * Finds every relationship whose targetId is this classification, i.e. each parent link. Each
     * one goes to the relationship handler, which throws on the first parent detection task that
     * assigns this classification's name.
     */
    private void validateParentHasNoDetectionTasksMappedForChild(JsonNode classification) {
        Filter filter = new Filter();
        ObjectNode filterParams = JsonNodeFactory.instance.objectNode();
        filterParams.set(TARGET_DIRECTION, classification.get(OBJECT_ID));
        filter.setQuery(filterParams.toString());
        ArrayNode parentClassificationRelationships = DiscoveryDatabaseUtility.getAllEntitiesInService(filter, ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE, domainServiceFactory);

        for (JsonNode parent : parentClassificationRelationships) {
            classificationRelationshipHandler.validateDetectionTasksNotMappedToChildClassification(classification, parent);
        }
    }

    /**
     * For each parent of the classification, fetches the detection tasks linked from that parent
     * and rejects the rename if any task's assigningClassificationProgrammaticName still equals
     * the old name. Example: parent P links a task assigning "router"; renaming the child away
     * from "router" fails, and the error carries "router".
     */
    private void validateNameChangeIsSafe(JsonNode oldClassification) {
        Filter filter = new Filter();
        ObjectNode filterParams = JsonNodeFactory.instance.objectNode();
        filterParams.set(TARGET_DIRECTION, oldClassification.get(OBJECT_ID));
        filter.setQuery(filterParams.toString());
        ArrayNode parentClassificationRelationships = DiscoveryDatabaseUtility.getAllEntitiesInService(filter, ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE, domainServiceFactory);

        for (JsonNode parent : parentClassificationRelationships) {
            ArrayNode detectionTasks = DiscoveryDatabaseUtility.getRelationshipsById(parent.get(SOURCE_DIRECTION).asText(), SOURCE_DIRECTION, CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE, DETECTION_TASK_SERVICE, domainServiceFactory);

            for (JsonNode detectionTask : detectionTasks) {
                if (detectionTask.get(ASSIGNING_CLASSIFICATION_PROGRAMMATIC_NAME).equals(oldClassification.get(ASSET_CLASSIFICATION_PROGRAMMATIC_NAME))) {

                    throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.error.detection-task-mapped-with-old-name", oldClassification.get(ASSET_CLASSIFICATION_PROGRAMMATIC_NAME).asText());
                }
            }
        }
    }
}
