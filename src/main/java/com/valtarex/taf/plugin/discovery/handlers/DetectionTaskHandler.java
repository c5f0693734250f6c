/*
 * Validates detection tasks on create and update and clears their classification links on delete.
 * Input validation checks the configuration name required by two detection types, the unique keys
 * and source-specific fields of addingProperties, and the regex of each MatchRegex rule. An update
 * also re-runs the compatibility check from DetectionAssetClassificationRelationshipHandler for
 * every classification detection relationship that targets the task. As a result, changing the
 * assigned classification name cannot leave a linked parent without a matching child.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.DETECTION_TASK_SERVICE;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.OBJECT_ID;
import static com.valtarex.taf.plugin.discovery.constants.ModelAttributeNames.TARGET_DIRECTION;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.constants.RuleType;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class DetectionTaskHandler implements OnBeforeCreate, OnBeforeDelete, OnBeforeUpdate {

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private DetectionAssetClassificationRelationshipHandler detectionClassificationHandler;

    @Override
    public JsonNode onBeforeCreate(JsonNode detectionTask) {
        validateInput(detectionTask);
        return detectionTask;
    }

    @Override
    public JsonNode onBeforeDelete(JsonNode detectionTask) {
        // Deletes the classification detection relationships whose targetId is this task; no
        // checks run first.
        DatabaseUtility.deleteRelationships(detectionTask, TARGET_DIRECTION, DETECTION_TASK_SERVICE, CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE, domainServiceFactory);

        return detectionTask;
    }

    @Override
    public JsonNode onBeforeUpdate(JsonNode detectionTask) {
        // The input checks run before any relationship is read, so malformed input is rejected
        // without querying.
        validateInput(detectionTask);

        Filter filter = new Filter();
        ObjectNode filterParams = JsonNodeFactory.instance.objectNode();
        filterParams.set(TARGET_DIRECTION, detectionTask.get(OBJECT_ID));
        filter.setQuery(filterParams.toString());
        // Every link whose targetId is this task's _id; each is checked against the updated task
        // body, not the stored one, so the first incompatible parent rejects the whole update.
        ArrayNode relationships = DiscoveryDatabaseUtility.getAllEntitiesInService(filter, CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE, domainServiceFactory);

        for (JsonNode relationship : relationships) {
            detectionClassificationHandler.validateRelationshipWithDetectionTask(detectionTask, relationship);
        }

        return detectionTask;
    }

    private void validateInput(JsonNode detectionTask) {
        String detectionType = detectionTask.get("detectionType").asText();

        // get returns Java null only when the key is absent; a key present with a JSON null value
        // yields a NullNode and passes this check.
        if ((detectionType.equals("CommunicationProtocolIdentification")
                || detectionType.equals("AssetInterrogation"))
                && detectionTask.get("configurationProgrammaticName") == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.error.detection-task.configuration-programmatic-name.required-for-detection-type", detectionType);
        }

        // ---- adding property validation ----

        ArrayNode addingProperties = (ArrayNode) detectionTask.get("addingProperties");
        if (addingProperties != null) {
            // One set spans all properties of the task, so duplicates are found across the whole
            // list.
            Set<String> keys = new HashSet<>();
            for (JsonNode property : addingProperties) {
                validateAddingProperty(keys, property);
            }
        }

        // ---- detection rule validation ----

        ArrayNode detectionRules = (ArrayNode) detectionTask.get("detectionRules");
        if (detectionRules != null) {
            detectionRules.forEach(this::validateRegexRule);
        }
    }

    /**
     * The duplicate-key check runs before the source checks. Example: keys "os", "vendor", "os"
     * fail on the third entry. A "Specified" source needs a value and a "Provided" source needs a
     * programmaticName; any other source string passes unchecked.
     */
    private void validateAddingProperty(Set<String> keys, JsonNode addingProperty) {
        String key = addingProperty.get("key").asText();
        String source = addingProperty.get("source").asText();
        if (keys.contains(key)) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.detection.adding-property.duplicate-key", key);
        } else {
            keys.add(key);
        }
        if (source.equals("Specified") && addingProperty.get("value") == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.detection.adding-property.source-specified.no-value");
        }
        if (source.equals("Provided") && addingProperty.get("programmaticName") == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.detection.adding-property.source-provided.no-programmatic-name");
        }
    }

    private void validateRegexRule(JsonNode rule) {
        // An absent ruleType reads as an empty string, which matches no RuleType, so getRuleType
        // throws IllegalArgumentException for it as for any unknown type. Only MatchRegex rules
        // get further checks.
        RuleType ruleType = RuleType.getRuleType(rule.path("ruleType").asText());
        if (ruleType.equals(RuleType.MATCH_REGEX)) {
            String regex = rule.path("regex").asText();
            if (StringUtils.isBlank(regex)) {
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.regex-rule-missing-regex", rule.get("name").asText());
            }
            try {
                // Compiling only tests the syntax; the resulting Pattern is discarded, and a
                // PatternSyntaxException becomes a BAD_REQUEST naming the rule and its regex.
                Pattern.compile(regex);
            } catch (PatternSyntaxException e) {
                throw new MtpRuntimeException(e, HttpStatus.BAD_REQUEST, "taf-plugin-discovery.regex-rule-invalid-regex", rule.get("name").asText(), regex);
            }
        }
    }
}
