/*
 * Validates links from a parent classification to a detection task before they are created or
 * updated. Both paths run the same three steps in order: the priority must be unused by the
 * parent's other links, the target detection task must exist, and at least one child of the parent
 * must have the programmatic name the task assigns. DetectionTaskHandler reuses the last check
 * when a task changes, so the rule is enforced from both sides of the link.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_PROGRAMMATIC_NAME;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSET_CLASSIFICATION_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.ASSIGNING_CLASSIFICATION_PROGRAMMATIC_NAME;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.DETECTION_TASK_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.PRIORITY;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.SOURCE_DIRECTION;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.TARGET_DIRECTION;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

public class DetectionAssetClassificationRelationshipHandler implements OnBeforeCreate, OnBeforeUpdate {

    @Autowired
    DomainServiceFactory domainServiceFactory;

    @Override
    public JsonNode onBeforeUpdate(JsonNode newRelationship) {
        // Same sequence as onBeforeCreate; on update the relationship's own _id keeps it from
        // clashing with its stored priority.
        validatePriorityHasNoConflicts(newRelationship);

        JsonNode detectionTask = getDetectionTask(newRelationship);

        validateRelationshipWithDetectionTask(detectionTask, newRelationship);

        return newRelationship;
    }

    @Override
    public JsonNode onBeforeCreate(JsonNode newRelationship) {
        validatePriorityHasNoConflicts(newRelationship);

        JsonNode detectionTask = getDetectionTask(newRelationship);

        validateRelationshipWithDetectionTask(detectionTask, newRelationship);

        return newRelationship;
    }

    private JsonNode getDetectionTask(JsonNode newRelationship) {
        DomainService detectionTaskService = domainServiceFactory.get(DETECTION_TASK_SERVICE);
        // getById is given the relationship's targetId; a null result becomes a NOT_FOUND error
        // naming that id.
        JsonNode detectionTask = detectionTaskService.getById(newRelationship.get(TARGET_DIRECTION).asText(), null);
        if (detectionTask == null) {
            throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, "taf-plugin-discovery.error.detection-task.not-found", newRelationship.get(TARGET_DIRECTION));
        }
        return detectionTask;
    }

    /**
     * Package-private; DetectionTaskHandler calls it too. The children come from the asset
     * classification relationships whose sourceId is the link's parent, and the first child whose
     * programmaticName equals the task's assigningClassificationProgrammaticName ends the check.
     * Example: parent P has children "router" and "switch" and the task assigns "switch", so it
     * passes; a task assigning "printer", or a parent with no children, throws BAD_REQUEST.
     */
    void validateRelationshipWithDetectionTask(JsonNode detectionTask, JsonNode newRelationship) {
        ArrayNode childClassifications = DiscoveryDatabaseUtility.getRelationshipsById(newRelationship.get(SOURCE_DIRECTION).asText(), SOURCE_DIRECTION, ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE, ASSET_CLASSIFICATION_SERVICE, domainServiceFactory);

        for (JsonNode childClassification : childClassifications) {
            if (detectionTask.get(ASSIGNING_CLASSIFICATION_PROGRAMMATIC_NAME).equals(childClassification.get(ASSET_CLASSIFICATION_PROGRAMMATIC_NAME))) {
                return;
            }
        }
        throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.error.detection-classification-relationship.no-compatible-children");
    }

    private void validatePriorityHasNoConflicts(JsonNode relationship) {
        // The literal equals CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE, the service holding
        // the links being validated.
        DomainService detectionClassificationRelationshipsService = domainServiceFactory.get("classificationdetectionrelationships");
        String id = relationship.get(SOURCE_DIRECTION).asText();
        int priority = relationship.get(PRIORITY).asInt();
        // Priority must be unique per parent. For example, any other stored link with the same
        // sourceId and priority 2 rejects a link from that parent with priority 2; the link being
        // updated is not counted against itself.
        Criteria criteria = Criteria.where(SOURCE_DIRECTION).is(id)
                .and("priority").is(priority)
                .and("_id").ne(relationship.path("_id").asText(null));
        // The criteria become a JSON query string for the generic Filter. On create the body has
        // no _id, so path gives a missing node, asText(null) returns null, and the ne clause
        // matches every stored link.
        String query = criteria.getCriteriaObject().toString();
        Filter filter = new Filter();
        filter.setQuery(query);
        // One result is enough to prove a clash, so the page is limited to a single item.
        PageRequest pageRequest = new PageRequest(0, 1);
        Page<JsonNode> content = detectionClassificationRelationshipsService.getPage(pageRequest, filter);

        if (content.hasContent()) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.detection-relationship.parent-with-given-priority-exists", id, priority);
        }
    }
}
