/*
 * Stops a RUNNING discovery request. It loads the stored request by the task's _id, marks it
 * STOPPED with an end timestamp and no error message, cancels its last job and saves it with
 * putUpdate. Any other status, compared case-insensitively, is rejected with a 400 naming the
 * request id.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.core.generic.handlers.OnExecuteAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.constants.DiscoveryRequestState;
import com.valtarex.taf.plugin.discovery.utilities.TimestampGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class HaltDiscoveryTaskAction implements OnExecuteAction {
    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private JobService jobService;

    @Override
    public JsonNode onExecuteAction(JsonNode task) {
        DomainService discoveryRequestService = domainServiceFactory.get("discoveryrequests");
        String requestId = task.get("_id").asText();
        ObjectNode discoveryRequest = (ObjectNode) discoveryRequestService.getById(requestId, null);
        String runningState = discoveryRequest.path("requestStatus").asText();
        if (DiscoveryRequestState.RUNNING.toString().equalsIgnoreCase(runningState)) {

            // The job id is read before the record changes. If the cancelled job ends Interrupted
            // with a non-Critical status, StartDiscoveryTaskAction's completion callback writes
            // nothing, so this STOPPED status stands.
            String jobId = discoveryRequest.path("lastJobId").asText();
            discoveryRequest.set("requestStatus", new TextNode(DiscoveryRequestState.STOPPED.toString()));
            discoveryRequest.put("lastExecutionEndTime", TimestampGenerator.currentTimestamp());
            discoveryRequest.remove("errorMessage");
            jobService.cancelJob(jobId, true);
            return discoveryRequestService.putUpdate(requestId, discoveryRequest);
        }
        throw new MtpRuntimeException(
                null,
                HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.discovery.task.notrunning",
                new Object[]{requestId});
    }

}
