/*
 * Tracks, for one job, which object ids a discovery run has found, sorted into four id sets, and
 * reports progress from them. The constructor reads the job and request ids.
 * updateDiscoverdObjectResults files each object id into sets by rule. updateProgress turns the
 * set sizes into a percentage for the job service and, when a request id exists, patches count
 * totals onto the discovery request. generateResultsObject and isDiscovered read the same mutable
 * sets.
 */
package com.valtarex.taf.plugin.discovery.model;

import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
/**
 * This class maintains all progress of a discovery request by caching every discovered object.
 */
public class DiscoveryRequestProgress {

    @Autowired
    private JobService jobService;

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    private String jobId;

    private String discoveryRequestId;

    /**
     * Holds one id set per key in discoveryResultKeys; the constructor fills every key, so the get
     * calls below never return null.
     */
    private Map<String, Set<String>> resultsMap = new HashMap<>(discoveryResultKeys.size());

    private static final List<String> discoveryResultKeys = Arrays.asList("discoveredObjects", "monitorableObjects", "completedObjects", "interrogatedObjects");

    /**
     * Each rule pairs a result key with a test on the object; every rule is applied, not only the
     * first match, so one object can land in several sets.
     */
    private static final List<Pair<String, Function<ObjectNode, Boolean>>> discoveredObjectRules = new LinkedList<>();

    private static final String CLASSIFICATION_STAGE_MESSAGE = "In classification stage {0}";

    private static final String FINISHED = "finished";

    static {
        // path returns a missing node of size 0 when protocolConfigurations is absent, so such
        // objects are not counted as interrogated.
        discoveredObjectRules.add(new ImmutablePair<>("interrogatedObjects", (node) -> node.path("protocolConfigurations").size() > 0));
        // A missing or non-boolean monitorable field reads as false.
        discoveredObjectRules.add(new ImmutablePair<>("monitorableObjects", (node) -> node.path("monitorable").asBoolean()));
        // Always true, so every object with a non-blank id counts as discovered.
        discoveredObjectRules.add(new ImmutablePair<>("discoveredObjects", (node) -> true));
    }

    public DiscoveryRequestProgress(JsonNode job) {
        discoveryResultKeys.forEach((key) -> resultsMap.put(key, new HashSet<>()));
        this.jobId = job.path("_id").asText();
        // A blank or missing "_id" fails construction; a missing discoveryRequestId only yields an
        // empty string, which later makes updateProgress skip the request patch.
        if (StringUtils.isBlank(this.jobId)) {
            throw new IllegalArgumentException("Job ID must exist in the payload provided.");
        }
        this.discoveryRequestId = job.path("parameterData").path("discoveryRequestId").asText();
    }

    /**
     * Associate a newly discovered node to discovery request and job progress (and add it to the resultsMap)
     * @param discoveredObject The discovered object, identified by its "_id"
     * @param isComplete Whether the object has also completed classification
     */
    public void updateDiscoverdObjectResults(ObjectNode discoveredObject, boolean isComplete) {
        String id = discoveredObject.path("_id").asText();
        if (StringUtils.isBlank(id)) {
            // Objects without an id are ignored entirely, including for completion.
            return;
        }
        discoveredObjectRules.forEach((rule) -> {
            boolean result = rule.getRight().apply(discoveredObject);
            if (result) {
                resultsMap.get(rule.getLeft()).add(id);
            }
        });
        // The always-true rule has already added this id to discoveredObjects, so completed ids
        // stay a subset of discovered ids and the percentage cannot pass 100.
        if (isComplete) {
            resultsMap.get("completedObjects").add(id);
        }

    }

    /**
     * Updates discovery request with new progress update.
     */
    public void updateProgress(String classification) {
        int percentProgress;
        String finalClassification = classification;
        // Set completed data objects to the discovered data objects when the request has finished.
        boolean finished = StringUtils.isBlank(finalClassification) || StringUtils.equalsIgnoreCase(FINISHED, finalClassification);
        if (finished) {
            // With completed equal to discovered, the ratio below becomes 100 whenever anything
            // was discovered.
            resultsMap.put("completedObjects", resultsMap.get("discoveredObjects"));
            finalClassification = FINISHED;
        }

        // If there are no resources discovered, then put all completed to 100% if finished, otherwise 1%.
        if (resultsMap.get("discoveredObjects").isEmpty()) {
            percentProgress = finished ? 100 : 1;
        }
        else {
            // Completed percentage is total completed objects over the discovered objects for total progress.
            percentProgress = Math.max(1, (int) ((resultsMap.get("completedObjects").size() / (float)resultsMap.get("discoveredObjects").size()) * 100.0f));
        }

        jobService.setProgress(jobId, percentProgress, MessageFormat.format(CLASSIFICATION_STAGE_MESSAGE, finalClassification));

        // Skipped when the job payload carried no discovery request id; the job progress above is
        // still set.
        if (!StringUtils.isBlank(discoveryRequestId)) {
            // Update request progress through requests service.
            ObjectNode requestProgress = JsonNodeFactory.instance.objectNode();
            // The patch body takes the shape {"progress": {each result key: count, "currentStage":
            // message}}.
            ObjectNode progress = generateResultsObject();
            requestProgress.set("progress", progress);
            progress.put("currentStage", MessageFormat.format(CLASSIFICATION_STAGE_MESSAGE, finalClassification));
            DomainService discoveryRequestsService = domainServiceFactory.get("discoveryrequests");
            discoveryRequestsService.patchUpdate(discoveryRequestId, requestProgress);
        }
    }

    /**
     * Builds a fresh object mapping each of the four keys to its set size; field order follows
     * HashMap iteration and is not fixed.
     */
    public ObjectNode generateResultsObject() {
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        for (Map.Entry<String, Set<String>> resultEntry : resultsMap.entrySet()) {
            progress.put(resultEntry.getKey(), resultEntry.getValue().size());
        }
        return progress;
    }

    public boolean isDiscovered(JsonNode discoveredObject) {
        String id = discoveredObject.path("_id").asText();
        return !StringUtils.isBlank(id) && resultsMap.get("discoveredObjects").contains(id);
    }
}
