/*
 * Fills in InterrogationTask's three hooks for communication protocol identification.
 * prepareConfigurationData runs once before any job starts and settles the command configuration
 * and interrogation data shared by all assets. buildConfigurationDataByAsset then turns each asset
 * into an agent plus that shared data to form one job's parameters. processJobResults takes each
 * finished job, finds the queued asset again and records it as failed, with its errors, or as
 * detected, with the converted response merged in.
 */
package com.valtarex.taf.plugin.discovery.service.detection;

import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CommunicationProtocolIdentificationDetectionTask extends InterrogationTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommunicationProtocolIdentificationDetectionTask.class);

	public CommunicationProtocolIdentificationDetectionTask(JsonNode detectionTaskNode, String jobId) {
		super(detectionTaskNode, jobId);
	}

	@Override
	ObjectNode prepareConfigurationData(final ObjectNode configurationData) {
		// Working on a deep copy leaves the caller's node unchanged; "assets" is dropped because
		// each job carries a single asset as its agent instead.
		ObjectNode preparedConfiguration = configurationData.deepCopy();
		preparedConfiguration.remove("assets");
		JsonNode commandConfiguration = preparedConfiguration.path("configuration");
		// path yields a missing node of size 0 when the key is absent, so an absent and an empty
		// configuration both fall back to the stored configuration looked up by programmatic name.
		if (commandConfiguration.size() == 0) {
			String configurationProgrammaticName = getConfigurationProgrammaticName();
			commandConfiguration = commandHandler.getConfiguration(configurationProgrammaticName);

			// With nothing stored under that name either, the request is rejected with 400 and the
			// name is included in the message.
			if (commandConfiguration.size() == 0) {
				throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
						"taf-plugin-discovery.no-configurations-for-protocol", new Object[] { configurationProgrammaticName });
			} else {
				preparedConfiguration.set("configuration", commandConfiguration);
			}
		}

		JsonNode rules = getRules();

		// Without rules, "data" keeps whatever the caller sent, and buildConfigurationDataByAsset
		// copies it as is.
		if (rules != null) {
			preparedConfiguration.set("data", buildInterrogationProperties(rules));
		}
		return preparedConfiguration;
	}

	@Override
	JsonNode buildConfigurationDataByAsset(final JsonNode configurationData, final JsonNode asset) {

		ObjectNode agent = buildAgentFromAsset(asset);

		ObjectNode configuration = JsonNodeFactory.instance.objectNode();
		configuration.set("agent", agent);
		// The job parameters use the key "configurations", while the value is read from
		// "configuration".
		configuration.set("configurations", configurationData.get("configuration"));
		configuration.set("data", configurationData.get("data"));

		return configuration;
	}

	@Override
	JsonNode processJobResults(final JsonNode jobPayoff) {
		// The asset is resolved before the state is checked, so both branches update and record
		// the node that was queued when its _id is known.
		ObjectNode assetFromPayload = getAssetFromJob(jobPayoff);

		if (jobPayoff.get("state").asText().equals("Exception")) {
			JsonNode errorsFromJob = getErrorsFromJob(jobPayoff);

			applyErrorsToAsset(errorsFromJob, assetFromPayload);
			LOGGER.error("Communication Protocol Identification Detection Task  *** {} *** could not applied to asset *** {} ***",
					detectionTaskNode, assetFromPayload);
			addFailedAsset(assetFromPayload);
			return assetFromPayload;

		} else {
			JsonNode jobResult = getPayloadFromJobResult(jobPayoff, null);

			// The cast assumes the job payload is an object; its converted fields are merged into
			// the original asset rather than replacing it.
			JsonNode convertedAsset = convertResponseToAsset((ObjectNode) jobResult);
			applyTaskAssigmentsToAsset(convertedAsset, assetFromPayload);
			LOGGER.debug("Asset updated from {} to {}", convertedAsset, assetFromPayload);
			addDetectedAsset(assetFromPayload);
			return assetFromPayload;
		}
	}

}
