/*
 * Holds one detection task definition and a parent job id, and gives subclasses the shared steps
 * for running that task against assets. A subclass builds a job payload with buildJob, turns each
 * asset into an agent with buildAgentFromAsset, and maps the job's answer back with
 * convertResponseToAsset. The applyTaskAssigments methods then write the task's addingProperties,
 * protocol configurations and assigning classification onto the asset, and job failures are
 * attached as errors. Several getters read task fields directly, so a missing
 * commandProgrammaticName or assigningClassificationProgrammaticName throws NullPointerException.
 */
package com.valtarex.taf.plugin.discovery.service.detection;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.taf.plugin.discovery.handlers.DiscoveryCommandHandler;
import com.valtarex.taf.plugin.discovery.utilities.JsonObjectUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDetectionTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDetectionTask.class);
    private static final String JSON_PATH_DELIMITER = ".";

    @Autowired
    DiscoveryCommandHandler commandHandler;
    @Autowired
    JobService jobService;

    /**
     * Parent job id; buildJob puts it as the only entry of parentJobs in every job it builds.
     */
    private String jobId;

    /**
     * Task definition; the getters here and the subclasses read their fields from it.
     */
    JsonNode detectionTaskNode;

    protected AbstractDetectionTask(JsonNode detectionTaskNode, String jobId) {
        LOGGER.debug("Created Detection Task with payload {}", detectionTaskNode);
        this.detectionTaskNode = detectionTaskNode;
        this.jobId = jobId;
    }

    /**
     * AssetDetectionManager reads assets, failedAssets and interrupted from the returned object,
     * and tolerates any of them being absent.
     */
    public abstract ObjectNode execute(JsonNode parameterData);

    String getCommand() {
        return detectionTaskNode.get("commandProgrammaticName").asText();
    }

    /**
     * Builds a job that is not run on creation, runs the task's command in the given run mode and
     * names jobId as its parent; parameterData is passed through JsonObjectUtil.deepCopyJsonNode
     * before being attached.
     */
    ObjectNode buildJob(JsonNode parameterData, String runMode) {
        ObjectNode detectionJob = JsonUtil.createObjectNode();
        detectionJob.set("runMode", TextNode.valueOf(runMode));
        detectionJob.set("runOnCreate", BooleanNode.FALSE);
        detectionJob.set("commandProgrammaticName", TextNode.valueOf(getCommand()));

        detectionJob.set("parameterData", JsonObjectUtil.deepCopyJsonNode(parameterData));
        detectionJob.putArray("parentJobs").add(jobId);

        LOGGER.debug("Detection job to be run: {}", detectionJob);

        return detectionJob;
    }

    String getAssigningAssetClassification() {
        return detectionTaskNode.get("assigningClassificationProgrammaticName").asText();
    }

    /**
     * A missing addingProperties field gives an empty array, so callers loop zero times instead of
     * handling null; a present non-array value fails the cast with ClassCastException.
     */
    ArrayNode getAddingProperties() {
        ArrayNode properties = (ArrayNode) detectionTaskNode.get("addingProperties");
        if (properties == null) {
            return JsonNodeFactory.instance.arrayNode();
        }

        return properties;
    }

    String getConfigurationProgrammaticName() {
        return detectionTaskNode.get("configurationProgrammaticName").asText();
    }

    /**
     * Similar to applyTaskAssignmentsToAsset but instead of applying to a single asset, iterates by all assets from
     * the assetsFromJob argument. Each asset is stored in a new arrayNode object, without modifying the asset from the ObjectNode
     * @param assetsFromJob
     * @return assets asset list
     */
    ArrayNode applyTaskAssigmentsToAssets(JsonNode assetsFromJob) {

        // Each output asset starts empty, so it holds only what applyTaskAssigmentsToAsset writes
        // onto it.
        ArrayNode assets = JsonNodeFactory.instance.arrayNode();

        for (JsonNode assetFromJob : assetsFromJob) {
            ObjectNode asset =  JsonNodeFactory.instance.objectNode();
            applyTaskAssigmentsToAsset(assetFromJob, asset);
            assets.add(asset);
        }

        return assets;
    }

    /**
     * Given a assetFromJob (asset on the assets array coming from a job payoff), set the fields for the asset
     * declared in the assignment task. The given asset is updated in place.
     * @param assetFromJob jsonNode getting from the job payoff
     * @param asset asset to be updated
     */
    void applyTaskAssigmentsToAsset(JsonNode assetFromJob, ObjectNode asset) {
        if (assetFromJob == null || asset == null) {
            return;
        }

        // Properties are applied first, so an addingProperty keyed
        // assetClassificationProgrammaticName is overwritten and one keyed errors is removed by
        // the steps below.
        applyTaskPropertiesToAsset(assetFromJob, asset);

        JsonNode protocolConfigurations = assetFromJob.get("protocolConfigurations");
        if(protocolConfigurations != null){
            asset.set("protocolConfigurations", protocolConfigurations);
        }
        asset.set("assetClassificationProgrammaticName", new TextNode(getAssigningAssetClassification()));
        // Drops errors the target already carries, so an asset that passes assignment keeps no
        // errors from earlier attempts.
        asset.remove("errors");
    }

    void applyTaskPropertiesToAsset(JsonNode assetFromJob, ObjectNode asset) {
        JsonNode addingPropertiesNode = getAddingProperties();
        // Without extraProperties on the job asset nothing is mapped, not even Specified
        // properties, because the whole loop sits inside this check.
        ObjectNode jobExtraPropertiesNode = (ObjectNode) assetFromJob.get("extraProperties");
        if(jobExtraPropertiesNode != null){
            // Names whose values were copied from the job, so they are not copied a second time as
            // unmapped extras.
            Set< String> extraPropertiesForRemoval = new HashSet<>();
            for (JsonNode addingPropertyNode : addingPropertiesNode) {
                String addingPropertyProgrammaticName = applyTaskPropertyToAsset(asset, jobExtraPropertiesNode, addingPropertyNode);
                if(addingPropertyProgrammaticName != null){
                    extraPropertiesForRemoval.add(addingPropertyProgrammaticName);
                }
            }

            assignNotMappedExtraProperties(asset, jobExtraPropertiesNode, extraPropertiesForRemoval);
        }
    }

    /**
     * The removal mutates the job asset's own extraProperties node, which then becomes, or is
     * merged into, the asset's extraProperties. Example: job extras {sn:"X1", fw:"2"} with sn
     * mapped leaves {fw:"2"} for the asset.
     */
    void assignNotMappedExtraProperties(ObjectNode asset, ObjectNode jobExtraPropertiesNode, Set<String> extraPropertiesForRemoval) {
        jobExtraPropertiesNode.remove(extraPropertiesForRemoval);
        ObjectNode assetExtraPropertiesNode = (ObjectNode) asset.get("extraProperties");
        if(assetExtraPropertiesNode == null){
            asset.set("extraProperties", jobExtraPropertiesNode);
        } else {
            JsonUtil.merge(assetExtraPropertiesNode, jobExtraPropertiesNode);
        }
    }

    /**
     * Returns the programmaticName only when a value was copied from the job; Specified properties
     * and names not found return null. Example: {source:"Job", key:"hw.serial",
     * programmaticName:"sn"} with extras {sn:"X1"} sets asset.hw.serial to "X1" and returns "sn".
     */
    String applyTaskPropertyToAsset(ObjectNode asset, ObjectNode jobExtraPropertiesNode, JsonNode addingPropertyNode) {
        String addingPropertySource = addingPropertyNode.get("source").asText();
        String addingPropertyKey = addingPropertyNode.get("key").asText();
        if(addingPropertySource.equals("Specified")){
            JsonNode specifiedValueNode = addingPropertyNode.get("value");
            addAttributeToAsset(addingPropertyKey, asset, specifiedValueNode);
            return null;
        }

        String addingPropertyProgrammaticName = addingPropertyNode.get("programmaticName").asText();
        // findValue searches the whole extraProperties tree and returns the first field with that
        // name, so a nested field can match too.
        JsonNode returnedValueNode = jobExtraPropertiesNode.findValue(addingPropertyProgrammaticName);
        if(returnedValueNode != null){
            addAttributeToAsset(addingPropertyKey, asset, returnedValueNode);
            return addingPropertyProgrammaticName;
        }
        return null;
    }

    /**
     * Reads only the first result, and a missing results, outcome or returnedData level throws
     * NullPointerException; a null payloadName returns the whole returnedData.
     */
    JsonNode getPayloadFromJobResult(JsonNode jobPayoff, String payloadName) {
        JsonNode returnData = jobPayoff.get("results").get(0).get("outcome").get("returnedData");
        if (payloadName == null) {
            return returnData;
        } else {
            return returnData.get(payloadName);
        }
    }

    JsonNode getRules() {
        return detectionTaskNode.get("detectionRules");
    }

    /**
     * Reads only the first result; when outcome has no errors this returns null, which
     * applyErrorsToAsset then ignores.
     */
    JsonNode getErrorsFromJob(JsonNode jobPayoff) {
        JsonNode jobResult = jobPayoff.get("results").get(0);
        return jobResult.get("outcome").get("errors");
    }

    void applyErrorsToAsset(JsonNode errorsFromJob, ObjectNode asset) {
        if(errorsFromJob == null || asset == null){
            return;
        }

        // Replaces any errors already on the asset rather than appending to them.
        asset.set("errors", errorsFromJob);
    }

    /**
     * The agent carries identification, the optional _id and at most one protocol configuration,
     * the one whose protocolProgrammaticName equals the task's configurationProgrammaticName.
     */
    ObjectNode buildAgentFromAsset(JsonNode asset) {
        if(asset.get("identification") == null) {
            throw new IllegalArgumentException("Cannot build agent as the asset is missing the address and type.");
        }
        ObjectNode agent = JsonNodeFactory.instance.objectNode();

        agent.set("identification", asset.get("identification"));

        JsonNode id = asset.get("_id");
        if(id != null){
            agent.set("_id", id);
        }

        ArrayNode protocolConfigurations = (ArrayNode) asset.get("protocolConfigurations");
        JsonNode protocolConfigurationType = detectionTaskNode.get("configurationProgrammaticName");
        // Without configurations on the asset or a configuration name on the task, the agent has
        // no protocolConfiguration.
        if(protocolConfigurations == null || protocolConfigurationType == null){
            return agent;
        }

        for (JsonNode protocolConfiguration : protocolConfigurations) {
            // JsonNode.equals compares values, so two text nodes with the same text match; the
            // first matching entry wins.
            if(protocolConfiguration.get("protocolProgrammaticName").equals(protocolConfigurationType)){
                agent.set("protocolConfiguration", protocolConfiguration);
                break;
            }
        }

        return agent;
    }

    /**
     * Reverses buildAgentFromAsset for a job response: each data alias becomes an extraProperties
     * key and the single protocolConfiguration is wrapped back into an array. The response must
     * contain agent, otherwise agent.get throws NullPointerException.
     */
    ObjectNode convertResponseToAsset(ObjectNode jobResponse) {
        ObjectNode asset = JsonNodeFactory.instance.objectNode();

        ArrayNode agentJobData = (ArrayNode) jobResponse.get("data");
        JsonNode agent = jobResponse.get("agent");
        if(agentJobData != null){
            ObjectNode extraProperties = JsonNodeFactory.instance.objectNode();
            for(JsonNode data : agentJobData){
                // path yields a missing node instead of null, so entries with a null or absent
                // value are dropped. Example: data [{alias:"fw", value:"2.1"}, {alias:"sn",
                // value:null}] gives extraProperties {fw:"2.1"}.
                if(!data.path("value").isNull() && !data.path("value").isMissingNode()) {
                    extraProperties.set(data.get("alias").asText(), data.get("value"));
                }
            }
            asset.set("extraProperties", extraProperties);
        }

        JsonNode protocolConfiguration = agent.get("protocolConfiguration");
        if(protocolConfiguration != null){
            ArrayNode protocolConfigurations = JsonNodeFactory.instance.arrayNode();
            protocolConfigurations.add(protocolConfiguration);
            asset.set("protocolConfigurations", protocolConfigurations);
        }

        asset.set("identification", agent.get("identification"));
        JsonNode id = agent.get("_id");
        if(id != null){
            asset.set("_id", agent.get("_id"));
        }

        return asset;
    }

    /**
     * Splits a dotted key into nested objects, and with creates each intermediate object when
     * absent. Example: key "hw.serial" on {} gives {hw:{serial:value}}, and a key without dots
     * sets a top-level field; an intermediate that exists as a non-object makes with throw.
     */
    void addAttributeToAsset(String addingPropertyKey, ObjectNode asset, JsonNode inputValue) {
        String[] nestedAttributes = addingPropertyKey.split(Pattern.quote(JSON_PATH_DELIMITER));

        ObjectNode lastNode = asset;
        for (int i = 0; i < nestedAttributes.length - 1; i++) {
            lastNode = lastNode.with(nestedAttributes[i]);
        }

        lastNode.set(nestedAttributes[nestedAttributes.length - 1], inputValue);
    }

    /**
     * Each rule's programmaticName becomes the alias, and convertResponseToAsset turns aliases
     * into extraProperties keys, which is where rule checks later look them up.
     */
    ArrayNode buildInterrogationProperties(JsonNode rules) {
        ArrayNode interrogationProperties = JsonNodeFactory.instance.arrayNode();
        for (JsonNode interrogationProperty : rules) {
            ObjectNode dataProperty = JsonNodeFactory.instance.objectNode();
            dataProperty.set("address", interrogationProperty.get("registry"));
            dataProperty.set("alias", interrogationProperty.get("programmaticName"));
            interrogationProperties.add(dataProperty);
        }
        return interrogationProperties;
    }
}
