package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpCoreError;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.model.DiscoveryRequestProgress;
import com.valtarex.taf.plugin.discovery.service.DiscoveryConstraintsManager;
import com.valtarex.taf.plugin.discovery.service.detection.AssetDetectionManager;
import com.valtarex.taf.plugin.discovery.utilities.AssetComparatorUtility;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.valtarex.taf.plugin.discovery.utilities.JsonObjectUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

/**
 * Runs one discovery job. It walks classifications depth-first, stores each detected asset as a
 * discovered object and reports to a per-job DiscoveryRequestProgress bean.
 */
public class DiscoveryCommandHandler implements OnExecuteCommand {
    @Autowired
    private AssetDetectionManager assetDetectionManager;
    @Autowired
    private DiscoveryConstraintsManager constraintsManager;
    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    @Qualifier("discoveryApplicationContext") private ApplicationContext discoveryApplicationContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryCommandHandler.class);
    private static final String SERVICE_ASSETS = "assets";
    private static final String AGENT_IDENTIFICATION_ADDRESS = "agentIdentifications.address";
    private static final String MONITORED_STATE = "monitoredState";
    private static final String IDENTIFICATION = "identification";
    private static final String ADDRESS = "address";

    @Override
    public ObjectNode onExecuteCommand(JsonNode job) {
        // A job without parameterData is rejected with 400 before any progress bean is created or
        // any detection runs.
        JsonNode request = job.get("parameterData");
        if (request == null) {
            throw new MtpRuntimeException(
                null,
                HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.discovery-command.missing-parameter-data"
            );
        }

        // Detection starts from the one classification named in the request. Jackson stores an
        // absent field here as a NullNode.
        ArrayNode classifications = JsonNodeFactory.instance.arrayNode();
        classifications.add(request.get("assetClassificationProgrammaticName"));

        // getBean with an argument hands the job to the bean's constructor or factory method, so
        // progress is built for this job.
        DiscoveryRequestProgress progress = discoveryApplicationContext.getBean(DiscoveryRequestProgress.class, job);

        // One flag is shared by every recursion level. Once any detection reports interrupted,
        // each enclosing loop stops before its next classification.
        AtomicBoolean interrupted = new AtomicBoolean(false);

        // The job must carry an _id. Without one, asText() is called on null and the job fails
        // here.
        executeAssetInterrogation(request, classifications, progress, interrupted, job.get("_id").asText());
        progress.updateProgress(null); // force the latest update before returning.
        return progress.generateResultsObject();
    }

    /**
     * Depth-first: a classification's assets are stored, then its follow-up classifications run
     * against those stored assets before the next sibling is tried.
     */
    void executeAssetInterrogation(
        JsonNode request,
        ArrayNode classifications,
        DiscoveryRequestProgress progress,
        AtomicBoolean interrupted,
        String jobId) {

        // Recursively runs detection for each classification and the classifications it yields,
        // until there are none left or a detection reports an interruption.
        Iterator<JsonNode> classificationsIterator = classifications.iterator();
        while (classificationsIterator.hasNext() && !interrupted.get()) {
            JsonNode classification = classificationsIterator.next();
            progress.updateProgress(classification.asText());
            // A null result means this classification gave nothing further. The loop moves on to
            // the next sibling.
            JsonNode result = assetDetectionManager.processDetection(classification.asText(), request, jobId);
            if (result != null) {
                ArrayNode updatedAssets = (ArrayNode) result.get("assets");
                // Only the successfully stored, merged assets are passed down to the next level.
                // Failed assets are stored but never seed further detection.
                updatedAssets = createOrUpdateDetectedAssets(updatedAssets, progress, false);
                ArrayNode failedAssets = (ArrayNode) result.get("failedAssets");
                createOrUpdateDetectedAssets(failedAssets, progress, true);

                ArrayNode nextClassifications = (ArrayNode) result.get("classifications");

                ObjectNode nextDetectionRequest = JsonNodeFactory.instance.objectNode();
                nextDetectionRequest.set("assets", updatedAssets);
                // The flag is set after this result's assets are stored, so they are kept. The
                // recursive call below then runs no detections, but its trailing pass over assets
                // still runs.
                interrupted.set(result.path("interrupted").asBoolean());

                executeAssetInterrogation(nextDetectionRequest, nextClassifications, progress, interrupted,  jobId);
            }
        }
        // This pass runs even after an interruption. Every asset in this request that progress
        // counts as discovered is reported again with the flag set to true.
        request.path("assets").forEach(node -> {
            if (progress.isDiscovered(node)) {
                progress.updateDiscoverdObjectResults((ObjectNode) node, true);
            }
        });
    }

    /**
     * Returns the protocol configurations with the given programmatic name that are enabled for discovery use,
     * without their private fields.
     *
     * @return {@link ArrayNode}
     */
    public ArrayNode getConfiguration(String configurationProgrammaticName) {
        // Criteria only builds the Mongo-style JSON text that the Filter expects.
        String query =  Criteria.where("protocolProgrammaticName")
                .is(configurationProgrammaticName)
                .and("enableDiscoveryUse")
                .is(true)
                .getCriteriaObject()
                .toString();
        Filter filter = new Filter();
        filter.setQuery(query);
        // Sorted by snmp.snmpVersion descending, so the highest SNMP version comes first.
        final Sort sort = new Sort(Sort.Direction.DESC, "snmp.snmpVersion");
        ArrayNode configurations = DiscoveryDatabaseUtility.getAllEntitiesInService(
            filter,
            "protocolconfigurations",
            domainServiceFactory,
            sort
        );
        ArrayNode cleanedConfigurations = JsonNodeFactory.instance.arrayNode();
        for (JsonNode configuration : configurations) {
            JsonNode id = configuration.get("_id");
            // _id is set again after the copy so callers can still refer to each configuration by
            // id.
            ObjectNode cleanedConfiguration = JsonObjectUtil.copyWithoutPrivateFields(configuration);
            cleanedConfiguration.set("_id", id);
            cleanedConfigurations.add(cleanedConfiguration);
        }
        LOGGER.debug("Returning : {} ", cleanedConfigurations);
        return cleanedConfigurations;
    }

    /**
     * Iterate through the array of detected assets.
     * For every single asset detected find whether it was already discovered in the past.
     * When the asset is not discovered in the past -> create, otherwise update it with most recent information.
     *
     * @param assets              detected assets
     * @param progress            discovery progress instance
     * @param failedAssets        whether the given assets are failed assets
     * @return detected assets were updated with their db instances.
     */
    private ArrayNode createOrUpdateDetectedAssets(ArrayNode assets, DiscoveryRequestProgress progress, boolean failedAssets) {
        // The result holds only assets that passed the constraints and were stored. Assets
        // discarded because they were deleted mid-flight are left out.
        ArrayNode updatedAssets = JsonNodeFactory.instance.arrayNode();
        ArrayNode filteredAssets = constraintsManager.filterAssetsBasedOnConstraints(assets);
        for (JsonNode detectedAsset : filteredAssets) {
            // The default of false is written back, so the stored document always carries an
            // explicit monitorable boolean.
            boolean isMonitorable = detectedAsset.path("monitorable").asBoolean(false);
            ((ObjectNode) detectedAsset).put("monitorable", isMonitorable);
            // Matching before storing makes a re-detected asset update its existing discovered
            // object instead of creating a duplicate.
            if (detectedAsset.get("_id") == null) {
                matchExistingDiscoveredObjectAndPopulateID(detectedAsset);
            }
            JsonNode updatedAsset = createOrUpdateAsset(detectedAsset, failedAssets);
            if (updatedAsset == null) {
                continue;
            }
            // The merged node carries the stored fields, such as _id, alongside the detected ones.
            JsonNode mergedAsset = JsonUtil.merge(detectedAsset, updatedAsset);
            // Successful assets are always reported. Failed ones are reported only when progress
            // already counts them as discovered.
            if (!failedAssets || progress.isDiscovered(mergedAsset)) {
                progress.updateDiscoverdObjectResults((ObjectNode) mergedAsset, failedAssets);
            }
            updatedAssets.add(mergedAsset);
        }
        return updatedAssets;
    }

    /**
     * Method to update discoveredobjects
     * @param asset JsonNode
     * @param failedAsset boolean
     * @return JsonNode
     */
    private JsonNode updateDiscoveredObject(JsonNode asset, boolean failedAsset) {
        // For a failed asset, only its errors are patched and the rest of the stored object is
        // left alone. Without errors, nothing is written and the input is returned. A successful
        // detection patches the whole asset and clears errors left by an earlier failure by
        // writing the full object back with putUpdate. Relationships are created only on the
        // successful path.
        DomainService discoveredObjectsService = domainServiceFactory.get("discoveredobjects");
        // failedAsset is boolean to verify if the asset should be updated with error field or not
        if (failedAsset) {
            if (asset.get("errors") == null) {
                return asset;
            }
            ObjectNode errors = JsonNodeFactory.instance.objectNode();
            errors.set("errors", asset.get("errors"));
            return discoveredObjectsService.patchUpdate(asset.get("_id").asText(), errors);
        } else {
            JsonNode updatedDiscoveredObject = discoveredObjectsService.patchUpdate(asset.get("_id").asText(), asset);
            // Unsetting field errors in updatedDiscoveredObject if it is present
            if (updatedDiscoveredObject.get("errors") != null) {
                // removing errors and putUpdating updatedDiscoveredObject
                ((ObjectNode) updatedDiscoveredObject).remove("errors");
                updatedDiscoveredObject = discoveredObjectsService.putUpdate(
                    updatedDiscoveredObject.get("_id").asText(), // returns discovered object id
                    updatedDiscoveredObject
                );
            }
            // create relationship
            createRelationshipIfNotFound(asset, updatedDiscoveredObject);
            return updatedDiscoveredObject;
        }
    }

    /**
     * Method to check if the discoveredObject (asset) is in assets using its IP
     * @param discoveredObject JsonNode
     * @return boolean
     */
    private boolean isMonitored(JsonNode discoveredObject) {
        // An asset counts as monitored when any entry in assets has an
        // agentIdentifications.address equal to its identification.address. A missing service,
        // identification or address gives false.
        DomainService assetService = domainServiceFactory.get(SERVICE_ASSETS);
        Filter filter = new Filter();
        if (assetService != null && discoveredObject.path(IDENTIFICATION).get(ADDRESS) != null) {
            String ipAddress = discoveredObject.get(IDENTIFICATION).get(ADDRESS).asText(null);
            filter.setQuery(Criteria.where(AGENT_IDENTIFICATION_ADDRESS)
                    .is(ipAddress)
                    .getCriteriaObject()
                    .toString());
            long ipCount = assetService.count(filter);
            return ipCount > 0;
        }
        return false;
    }

    /**
     * Method to create (if relationship does not exist) relationship between discoverobject and protocolconfigurations
     * @param asset JsonNode
     * @param discoveredObject JsonNode
     */
    private void createRelationshipIfNotFound(JsonNode asset, JsonNode discoveredObject) {
        // The same node is the exact-match query and the record to create, and targetId is
        // overwritten for each configuration. A page of size 1 is enough because only the total
        // count is read.
        JsonNode configurations = asset.get("protocolConfigurations");
        if (configurations != null) {
            DomainService assetProtocolRelationshipService = domainServiceFactory.get(
                    "discoveryprotocoltrelationships");
            ObjectNode relationship = JsonNodeFactory.instance.objectNode();
            relationship.set("sourceId", discoveredObject.get("_id"));
            for (JsonNode configuration : configurations) {
                relationship.set("targetId", configuration.get("_id"));
                Filter filter = new Filter();
                filter.setQuery(relationship.toString());
                Page<JsonNode> relationships = assetProtocolRelationshipService.getPage(new PageRequest(0, 1), filter);
                if (relationships.getTotalElements() == 0) {
                    assetProtocolRelationshipService.create(relationship);
                }
            }
        }
    }

    /**
     * Match an asset with an existing one and, when found, set its id on the asset.
     *
     * @param discoveredAsset detected asset
     */
    void matchExistingDiscoveredObjectAndPopulateID(JsonNode discoveredAsset) {
        Filter filter = new Filter();
        // Without a comparator the asset cannot be matched. It keeps no _id and is later created
        // as a new discovered object.
        Pair<String, String> comparator = AssetComparatorUtility.getComparatorForAsset(discoveredAsset);
        if (comparator == null) {
            return;
        }
        String query = Criteria.where(comparator.getKey()).is(comparator.getRight()).getCriteriaObject().toString();
        filter.setQuery(query);
        // If several discovered objects match, the first one returned supplies the id.
        String id = DiscoveryDatabaseUtility.getFirstItemIdOnServiceByFilter(
            filter,
            "discoveredobjects",
            domainServiceFactory
        );
        if (id != null) {
            ((ObjectNode) discoveredAsset).set("_id", new TextNode(id));
        }
    }

    /**
     * Create / update an asset into database.
     *
     * @param detectedAsset detected asset
     * @param failedAssets  whether we are working with failed assets
     * @return asset with new state
     */
    JsonNode createOrUpdateAsset(JsonNode detectedAsset, boolean failedAssets) {
        // The defaults and matching from createOrUpdateDetectedAssets are repeated, so direct
        // callers of this method get the same treatment. The monitored state takes precedence:
        // Monitored, then Ready To Monitor, then Not Ready To Monitor.
        boolean isMonitorable = detectedAsset.path("monitorable").asBoolean(false);
        ((ObjectNode) detectedAsset).put("monitorable", isMonitorable);
        if (isMonitored(detectedAsset)) {
            ((ObjectNode) detectedAsset).put(MONITORED_STATE, "Monitored");
        } else if (isMonitorable) {
            ((ObjectNode) detectedAsset).put(MONITORED_STATE, "Ready To Monitor");
        } else {
            ((ObjectNode) detectedAsset).put(MONITORED_STATE, "Not Ready To Monitor");
        }
        if (detectedAsset.get("_id") == null) {
            matchExistingDiscoveredObjectAndPopulateID(detectedAsset);
        }
        try {
            JsonNode updatedAsset;
            // Create runs first so the relationship can use the new record's _id as its sourceId.
            if (detectedAsset.get("_id") == null) {
                DomainService discoveredObjectsService = domainServiceFactory.get("discoveredobjects");
                updatedAsset = discoveredObjectsService.create(detectedAsset);
                // create relationship
                createRelationshipIfNotFound(detectedAsset, updatedAsset);
            } else {
                updatedAsset = updateDiscoveredObject(detectedAsset, failedAssets);
            }
            return updatedAsset;
        } catch (MtpRuntimeException e) {
            // Only SERVICE_ENTITY_NOT_FOUND is absorbed, and its null return makes callers skip
            // the asset. Any other error propagates and ends the job.
            if (MtpCoreError.SERVICE_ENTITY_NOT_FOUND.equals(MtpCoreError.valueOfProgrammaticErrorCode(e.getProgrammaticErrorCode()))) {
                // The entity was deleted mid-flight, so the update throws SERVICE_ENTITY_NOT_FOUND;
                // in that case the entity is discarded.
                LOGGER.debug("Entity was deleted mid-flight, will discard the object from creation.", e);
                return null;
            }
            throw e;
        }
    }
}
