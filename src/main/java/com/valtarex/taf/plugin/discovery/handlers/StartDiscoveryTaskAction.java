/*
 * Starts a discovery request as an asynchronous job and tracks it to completion. onExecuteAction
 * refuses a request already RUNNING, saves a cleaned copy marked RUNNING with the new job's id and
 * start time, and launches the job. When the job's future completes,
 * updateTaskAndAssignDiscoveredObjects maps its outcome to KILLED, FAILED or COMPLETED and saves
 * it merged with the stored record; only COMPLETED raises a discovery event.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnExecuteAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.constants.DiscoveryRequestState;
import com.valtarex.taf.plugin.discovery.service.DiscoveryEventService;
import com.valtarex.taf.plugin.discovery.utilities.JsonObjectUtil;
import com.valtarex.taf.plugin.discovery.utilities.TimestampGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class StartDiscoveryTaskAction implements OnExecuteAction {

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private JobService jobService;

    @Autowired
    private DiscoveryEventService eventService;

    @Override
    public JsonNode onExecuteAction(JsonNode task) {

        DomainService service = domainServiceFactory.get("discoveryrequests");
        // Get the task full record from the repository
        JsonNode id = task.get("_id");
        ObjectNode discoveryRequest = (ObjectNode) service.getById(id.asText(), null);

        // An exact RUNNING status is refused with 406 instead of starting a second job.
        if (DiscoveryRequestState.RUNNING.toString().equals(discoveryRequest.path("requestStatus").asText())) {
            throw new MtpRuntimeException(null, HttpStatus.NOT_ACCEPTABLE,
                    "taf-plugin-discovery.error.discovery.task.alreadyrunning", task.get("_id").asText());
        }

        DomainService jobRepository = domainServiceFactory.get("jobs");
        ObjectNode copiedRequest = JsonObjectUtil.copyWithoutPrivateFields(discoveryRequest);
        // _id is set back after copying so the copy is saved under the request's id.
        copiedRequest.set("_id", id);
        // Results of the previous run are dropped so progress, error and timings describe only the
        // new run.
        copiedRequest.remove("errorMessage");
        copiedRequest.remove("progress");
        copiedRequest.remove("lastExecutionStartTime");
        copiedRequest.remove("lastExecutionEndTime");
        copiedRequest.set("requestStatus", new TextNode(DiscoveryRequestState.RUNNING.toString()));

        // Create the job that performs the discovery.
        JsonNode job = createJob(copiedRequest, jobRepository);
        copiedRequest.set("lastJobId", job.get("_id"));
        copiedRequest.put("lastExecutionStartTime", TimestampGenerator.currentTimestamp());
        // clobberHistory true saves copiedRequest as given, without merging the stored record in.
        updateRequestStatus(copiedRequest, DiscoveryRequestState.RUNNING, true);

        CompletableFuture<JsonNode> executedJob = jobService.executeJobAsynchronously(job);
        // thenAccept runs only if the future completes normally; on an exceptional completion this
        // class writes no final status.
        executedJob.thenAccept(this::updateTaskAndAssignDiscoveredObjects);

        return copiedRequest;
    }

    /**
     * Builds an async performDiscovery job whose parameterData carries the request as
     * configuration, its id and the asset classification name, then persists it through the jobs
     * service; the returned record supplies the job id.
     */
    private JsonNode createJob(JsonNode task, DomainService jobRepository) {
        ObjectNode jobPayload = JsonNodeFactory.instance.objectNode();
        ObjectNode copiedTask = JsonObjectUtil.copyWithoutPrivateFields(task);
        ObjectNode parameterData = JsonNodeFactory.instance.objectNode();

        parameterData.set("configuration", task);
        parameterData.put(
                "discoveryRequestId", task.get("_id").asText());
        parameterData.set("assetClassificationProgrammaticName", new TextNode("discoveryAssets"));

        copiedTask.remove("requestStatus");

        jobPayload.set("parameterData", parameterData);
        jobPayload.set("runMode", new TextNode("async"));
        jobPayload.set("commandProgrammaticName", new TextNode("taf-plugin-discovery.performDiscovery"));

        return jobRepository.create(jobPayload);
    }

    /**
     * findValue takes the first configuration field anywhere in the job result, which is the
     * request snapshot stored at job creation; this snapshot gets the end time and final status.
     */
    private void updateTaskAndAssignDiscoveredObjects(JsonNode jobResult) {

        JsonNode discoveryRequest = jobResult.findValue("configuration");
        ((ObjectNode) discoveryRequest).put("lastExecutionEndTime", TimestampGenerator.currentTimestamp());
        String state = jobResult.get("state").asText();
        String status = jobResult.get("status").asText();

        // Exception uses the first error of the first result: an interrupted-discovery mtpError
        // means KILLED, anything else FAILED, and its message becomes errorMessage. Interrupted
        // with Critical means KILLED, Interrupted with any other status writes nothing, and every
        // other state means COMPLETED.
        if (state.equals("Exception")) {
            JsonNode error = jobResult.path("results").path(0).path("outcome").path("errors").path(0);
            DiscoveryRequestState requestState;
            if ("taf-plugin-discovery.error.host.discovery.interrupted".equals(error.path("mtpError").asText())) {
                requestState = DiscoveryRequestState.KILLED;
            } else {
                requestState = DiscoveryRequestState.FAILED;
            }
            ((ObjectNode) discoveryRequest).put("errorMessage", error.path("message").asText());
            updateRequestStatus(discoveryRequest, requestState, false);
        } else if (state.equals("Interrupted") && status.equals("Critical")) {
            ((ObjectNode) discoveryRequest).remove("errorMessage");

            updateRequestStatus(discoveryRequest, DiscoveryRequestState.KILLED, false);
        } else if (!state.equals("Interrupted")) {
            ((ObjectNode) discoveryRequest).remove("errorMessage");

            discoveryRequest = updateRequestStatus(discoveryRequest, DiscoveryRequestState.COMPLETED, false);
            // The event receives the saved record returned by putUpdate, not the job's snapshot.
            eventService.raiseEvent(discoveryRequest);
        }
    }

    /**
     * Sets the status and saves the request. With clobberHistory false, the stored record is
     * fetched and combined with the given node through JsonUtil.merge, because the node may be a
     * snapshot taken at job creation.
     */
    private JsonNode updateRequestStatus(JsonNode discoveryRequest, DiscoveryRequestState state,
            boolean clobberHistory) {
        ((ObjectNode) discoveryRequest).set("requestStatus",
                new TextNode(state.toString()));

        DomainService service = domainServiceFactory.get("discoveryrequests");
        JsonNode requestToPublish = discoveryRequest;
        if (!clobberHistory) {
            requestToPublish = JsonUtil.merge(service.getById(discoveryRequest.get("_id").asText(), null),
                    discoveryRequest);
        }
        return service.putUpdate(requestToPublish.get("_id").asText(), requestToPublish);

    }
}
