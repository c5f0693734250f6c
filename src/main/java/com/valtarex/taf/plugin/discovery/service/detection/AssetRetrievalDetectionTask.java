/*
 * Runs one asynchronous job built from the request's "configuration" section, blocks until it
 * finishes and returns an object holding "assets", "failedAssets" and "interrupted". A job that
 * ends in state "Exception", or "Interrupted" with status "Critical", becomes an
 * MtpRuntimeException with status 500. Any other end state has its "assets" payload run through
 * the inherited applyTaskAssigmentsToAssets before it is returned. If the wait itself fails, an
 * empty asset list flagged interrupted is returned instead of an error.
 */
package com.valtarex.taf.plugin.discovery.service.detection;

import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AssetRetrievalDetectionTask extends AbstractDetectionTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(AssetRetrievalDetectionTask.class);

	public AssetRetrievalDetectionTask(JsonNode detectionTaskNode, String jobId) {
		super(detectionTaskNode, jobId);
	}

	@Override
	public ObjectNode execute(final JsonNode detectionConfiguration) {
		LOGGER.debug("Start Retrieving Assets with this configuration {}", detectionConfiguration);
		ObjectNode resultingNode = JsonNodeFactory.instance.objectNode();
		// The failed list starts empty and nothing in this class adds to it, so callers always
		// find the key present.
		resultingNode.set("failedAssets", JsonNodeFactory.instance.arrayNode());

		JsonNode configurationData = detectionConfiguration.get("configuration");

		ObjectNode detectionJob = buildJob(configurationData, "async");
		CompletableFuture<JsonNode> future = jobService.executeJobAsynchronously(detectionJob);
		JsonNode detectionJobPayoff;
		try {
			// get blocks the calling thread until the job completes; an interrupted wait, a failed
			// job or a cancelled future all go to the catch block below.
			detectionJobPayoff = future.get();
			resultingNode.set("interrupted", BooleanNode.FALSE);
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			LOGGER.info("Request Interrupted", e);
			// Only a job that is still running needs cancelling, for example when the waiting
			// thread was interrupted before the job ended.
			if (!future.isDone()) {
				future.cancel(true);
			}
			resultingNode.set("assets", JsonNodeFactory.instance.arrayNode());
			resultingNode.set("interrupted", BooleanNode.TRUE);
			return resultingNode;
		}

		if (detectionJobPayoff.get("state").asText().equals("Exception")) {
			JsonNode errors = getErrorsFromJob(detectionJobPayoff);

			// Only the first error's message is reported in the exception.
			String errorMessage = errors.get(0).get("message").asText("No Error Message");

			throw new MtpRuntimeException(null, HttpStatus.INTERNAL_SERVER_ERROR,
					"taf-plugin-discovery.asset-retrieval-task-failed", new Object[] { errorMessage });
		} else if (detectionJobPayoff.get("state").asText().equals("Interrupted")
				&& detectionJobPayoff.get("status").asText().equals("Critical")) {
			throw new MtpRuntimeException(null, HttpStatus.INTERNAL_SERVER_ERROR,
					"taf-plugin-discovery.error.host.discovery.interrupted", new Object[0]);
		} else {
			JsonNode assetsFromJob = getPayloadFromJobResult(detectionJobPayoff, "assets");
			ArrayNode detectedAssets = applyTaskAssigmentsToAssets(assetsFromJob);
			LOGGER.debug("Assets  retrieved: {}", detectedAssets);
			resultingNode.set("assets", detectedAssets);
			return resultingNode;
		}
	}

}
