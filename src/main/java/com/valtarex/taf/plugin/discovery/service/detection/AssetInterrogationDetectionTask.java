/*
 * Interrogates each asset through a job and accepts the asset only when the response satisfies the
 * task's detection rules. The configuration sent has assets removed and carries a data list built
 * from the rules, and each asset then gets its own copy with an agent added. A job result in
 * Exception state marks the asset failed with the job's errors. Any other result is turned into
 * extraProperties and checked rule by rule. Matching assets get the task's assignments and are
 * recorded as detected; others carry one matching error and are recorded as failed.
 */
package com.valtarex.taf.plugin.discovery.service.detection;

import com.valtarex.taf.plugin.discovery.constants.RuleType;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AssetInterrogationDetectionTask extends InterrogationTask{

    private static final Logger LOGGER = LoggerFactory.getLogger(AssetInterrogationDetectionTask.class);
    private static final List<String> ruleFields;

    static {
        ruleFields = new ArrayList<>();
        ruleFields.add("name");
        ruleFields.add("ruleType");
        ruleFields.add("regex");
        ruleFields.add("enabled");
    }

    public AssetInterrogationDetectionTask(JsonNode detectionTaskNode, String jobId) {
        super(detectionTaskNode, jobId);
    }

    @Override
    ObjectNode prepareConfigurationData(ObjectNode configurationData) {
        // Copies the configuration and drops assets; when the task has rules, data lists one
        // address and alias pair per rule.
        ObjectNode preparedConfiguration = configurationData.deepCopy();
        preparedConfiguration.remove( "assets");

        JsonNode rules = getRules();
        if(rules != null){
            preparedConfiguration.set("data", buildInterrogationProperties(rules));
        }

        return preparedConfiguration;
    }

    @Override
    JsonNode buildConfigurationDataByAsset(JsonNode configurationData, JsonNode asset) {
        ObjectNode agent = buildAgentFromAsset(asset);

        ObjectNode configurationDataByAsset = configurationData.deepCopy();
        configurationDataByAsset.remove("assetClassificationProgrammaticName");
        configurationDataByAsset.set("agent", agent);

        return configurationDataByAsset;
    }

    @Override
    JsonNode processJobResults(JsonNode jobPayoff) {
        ObjectNode assetFromPayload = getAssetFromJob(jobPayoff);
        // A job in state Exception skips rule matching entirely; its outcome errors replace those
        // on the asset.
        if(jobPayoff.get("state").asText().equals("Exception")) {
            JsonNode errorsFromJob = getErrorsFromJob(jobPayoff);
            applyErrorsToAsset(errorsFromJob, assetFromPayload);
            LOGGER.error("Communication Protocol Identification Detection Task  *** {} *** could not applied to asset *** {} ***", detectionTaskNode, assetFromPayload);
            addFailedAsset(assetFromPayload);
            return assetFromPayload;
        }
        // A null payload name returns the whole returnedData, which must hold agent for
        // convertResponseToAsset.
        JsonNode resultsFromJob = getPayloadFromJobResult(jobPayoff, null);

        ObjectNode convertedAsset = convertResponseToAsset((ObjectNode) resultsFromJob);

        ArrayNode matchingErrors = JsonNodeFactory.instance.arrayNode();
        if(areRulesMatched(convertedAsset, matchingErrors)) {
            // Copies mapped extraProperties, protocolConfigurations and the classification into
            // the payload asset and clears its errors.
            applyTaskAssigmentsToAsset(convertedAsset, assetFromPayload);
            addDetectedAsset(assetFromPayload);
            LOGGER.debug("Asset updated from {} to {}", convertedAsset, assetFromPayload);
        }else{
            applyErrorsToAsset(matchingErrors, assetFromPayload);
            addFailedAsset(assetFromPayload);
        }

        return assetFromPayload;
    }

    /**
     * Matching stops at the first failing rule, so matchingErrors holds at most one entry. No
     * rules, or an absent rules list, means a match. An enabled rule with no extraProperties in
     * the response throws NullPointerException.
     */
    private boolean areRulesMatched(JsonNode assetFromJob, ArrayNode matchingErrors) {
        JsonNode rules = getRules();
        if (rules == null) {
            return true;
        }
        JsonNode extraPropertiesNode = assetFromJob.get("extraProperties");

        boolean rulesMatched = true;
        for (JsonNode rule : rules) {
            if(!rulesMatched){
                break;
            }
            ObjectNode matchingError = JsonNodeFactory.instance.objectNode();
            boolean ruleMatched = isRuleMatched(rule, extraPropertiesNode, matchingError);
            if(!ruleMatched) matchingErrors.add(matchingError);
            rulesMatched = rulesMatched && ruleMatched;
        }
        return rulesMatched;
    }

    /**
     * Disabled rules always pass. A missing property passes only for REGISTRY_DOES_NOT_EXIST, and
     * a present one passes for REGISTRY_EXISTS or a full regex match.
     */
    private boolean isRuleMatched(JsonNode rule, JsonNode extraPropertiesNode, ObjectNode matchingError) {
        boolean isEnabled = rule.get("enabled").asBoolean();
        if(!isEnabled){
            return true;
        }

        String rulePropertyProgrammaticName = rule.get("programmaticName").asText();
        String ruleTypeName = rule.get("ruleType").asText();
        RuleType ruleType = RuleType.getRuleType(ruleTypeName);

        // findValue searches nested fields too, so the first field named after the rule's
        // programmaticName anywhere under extraProperties is used.
        JsonNode propertyValueNode = extraPropertiesNode.findValue(rulePropertyProgrammaticName);
        boolean matched;
        if (propertyValueNode == null) {
            matched = executeRuleForPropertyNotFound(ruleType);
        } else {
            matched = executeRuleForPropertyFound(ruleType, rule, propertyValueNode.asText());
        }
        if(!matched) describeMatchingError(matchingError, rule, propertyValueNode);
        return matched;
    }

    private void describeMatchingError(ObjectNode matchingError, JsonNode rule, JsonNode propertyValueNode) {
        matchingError.set("datetime", new TextNode(DiscoveryDatabaseUtility.getUTCDateTimeAsString(new Date())));
        matchingError.set("mtpError", new TextNode("taf-plugin-discovery.error.detection-asset-interrogation.rule-matching-false"));
        // A missing property prints as null in the message.
        String message = "Property Value:" + propertyValueNode + " did not match rule: " + rule;
        matchingError.set("message", new TextNode(message));
    }

    private boolean executeRuleForPropertyNotFound(RuleType ruleType) {
        if(RuleType.REGISTRY_DOES_NOT_EXIST.equals(ruleType)){
            return true;
        }
        return false;
    }

    /**
     * String.matches needs the whole value to match: regex v2\..* accepts "v2.1" but not "fw
     * v2.1". Every other rule type, including REGISTRY_DOES_NOT_EXIST when the property exists,
     * fails.
     */
    private boolean executeRuleForPropertyFound(RuleType ruleType, JsonNode rule, String propertyValue) {
        switch (ruleType){
            case REGISTRY_EXISTS: return true;
            case MATCH_REGEX:
                String matchingRegex = rule.get("regex").asText();
                return propertyValue.matches(matchingRegex);
            default : return false;
        }
    }
}
