/*
 * Runs the detection tasks linked to one asset classification in ascending priority against the
 * configuration's assets of that classification. Candidate assets sit in a map keyed by comparator
 * value. Each task receives the assets still in the map; detected ones leave the map, and the
 * errors of failed ones are appended to the map's entries. A task reporting interrupted stops the
 * loop. What remains in the map is returned as failedAssets beside all detected assets, with the
 * next-level classifications only when something was detected.
 */
package com.valtarex.taf.plugin.discovery.service.detection;

import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.discovery.constants.DetectionTasks;
import com.valtarex.taf.plugin.discovery.utilities.AssetComparatorUtility;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;

public class AssetDetectionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(AssetDetectionManager.class);

	@Autowired
	private DomainServiceFactory domainServiceFactory;

	@Autowired
	private DetectionTasks detectionTasks;

	/**
	 * Returns null when the classification programmatic name has no id; otherwise an object with
	 * assets, failedAssets, classifications and interrupted.
	 */
	public JsonNode processDetection(String assetClassificationProgrammaticName, JsonNode detectionConfiguration, String jobId) {
		LOGGER.info("Start - Processing Detection. Asset Classification Programmatic Name = {}", assetClassificationProgrammaticName);
		String assetClassificationId = DiscoveryDatabaseUtility.getIdInFindOnebyProperty("programmaticName", assetClassificationProgrammaticName, "assetclassifications", domainServiceFactory);
		if(assetClassificationId == null) {
			LOGGER.error("Could not find asset classification Id for: {}.", assetClassificationProgrammaticName);
			return null;
		}
		// Only assets of this classification that have a comparator enter the map; two assets with
		// the same comparator value keep only the later one.
		Map<String, JsonNode> assetsMap = getRelevantAssetsForClassification(assetClassificationProgrammaticName, (ObjectNode) detectionConfiguration);
		// Ascending priority, so a task with priority 1 runs before one with priority 2.
		Sort sort = new Sort(Sort.Direction.ASC, "priority");
		ArrayNode detectionTaskNodes = DiscoveryDatabaseUtility.getRelationshipsById(assetClassificationId, "sourceId", "classificationdetectionrelationships", "detectiontasks", domainServiceFactory, sort);

		ArrayNode totalDetectedAssets = JsonNodeFactory.instance.arrayNode();
		boolean interrupted = false;
		Iterator<JsonNode> taskIterator = detectionTaskNodes.iterator();
		// The assets array is replaced on this copy, not on the caller's configuration.
		ObjectNode detectionConfigurationCopy = detectionConfiguration.deepCopy();
		while(!interrupted && taskIterator.hasNext()) {
			JsonNode detectionTaskNode = taskIterator.next();
			// putArray replaces the previous round's array, so each task sees only assets still
			// undetected. Example: map {A, B, C}, task 1 detects B, task 2 gets A and C.
			ArrayNode assets = detectionConfigurationCopy.putArray("assets");
			assetsMap.values().forEach(assets::add);
			ObjectNode taskDetectionResult = processDetectionTask(detectionConfigurationCopy, detectionTaskNode, jobId);

			ArrayNode detectedAssets = taskDetectionResult.withArray("assets");
			ArrayNode failedAssets = taskDetectionResult.withArray("failedAssets");
			// Errors go onto the same map nodes that later tasks receive and that end up in
			// failedAssets, so errors accumulate across tasks.
			addErrorsToAsset(failedAssets, assetsMap);
			totalDetectedAssets.addAll(detectedAssets);
			removeDetectedAssetsFromFurtherInterrogation(detectedAssets, assetsMap);
			if (failedAssets.size() != 0) {
				detectionConfigurationCopy.set("assets", failedAssets);
			}
			// path gives false when the result has no interrupted field.
			interrupted = taskDetectionResult.path("interrupted").asBoolean();
		}

		ArrayNode failedAssets = JsonNodeFactory.instance.arrayNode();
		assetsMap.values().forEach(failedAssets::add);
		ObjectNode detectionResult = combine(totalDetectedAssets, failedAssets);
		addNextClassifications(detectionResult, assetClassificationId);

		detectionResult.set("interrupted", BooleanNode.valueOf(interrupted));

		return detectionResult;
	}

	/**
	 * The concrete task is chosen by detectionTasks from the node's detectionType and receives the
	 * same job id as its parent.
	 */
	ObjectNode processDetectionTask(ObjectNode detectionConfiguration, JsonNode detectionTaskNode, String jobId) {
		String detectionType = detectionTaskNode.get("detectionType").asText();

		AbstractDetectionTask detectionTask = detectionTasks.getDetectionTask(detectionType, detectionTaskNode, jobId);
		return detectionTask.execute(detectionConfiguration);
	}

	private ObjectNode combine(JsonNode totalDetectedAssets, JsonNode failedAssets) {
		ObjectNode finalAssets = JsonNodeFactory.instance.objectNode();
		finalAssets.set("assets", totalDetectedAssets);
		finalAssets.set("failedAssets", failedAssets);
		return finalAssets;
	}

	/**
	 * Next classifications are looked up only when at least one asset was detected; otherwise
	 * classifications is an empty array.
	 */
	private void addNextClassifications(ObjectNode detectionResult, String assetClassificationId) {
		if(detectionResult.get("assets").size() > 0) {
			ArrayNode nextClassificationNodes = getNextLevelAssetClassifications(assetClassificationId);
			ArrayNode nextClassifications = JsonNodeFactory.instance.arrayNode();
			for (JsonNode nextClassificationNode : nextClassificationNodes) {
				String nextClassificationProgrammaticName = nextClassificationNode.get("programmaticName").asText();
				nextClassifications.add(new TextNode(nextClassificationProgrammaticName));
			}
			LOGGER.debug("Next level asset classifications: {}", nextClassifications);
			detectionResult.set("classifications", nextClassifications);
		} else {
			detectionResult.set("classifications", JsonNodeFactory.instance.arrayNode());
		}
	}

	private ArrayNode getNextLevelAssetClassifications(String assetClassificationId) {
		return DiscoveryDatabaseUtility.getRelationshipsById(assetClassificationId,
				"sourceId", "assetclassificationrelationships", "assetclassifications", domainServiceFactory);
	}

	/**
	 * path returns a missing node for absent assets, which iterates zero times and gives an empty
	 * map.
	 */
	private Map<String, JsonNode> getRelevantAssetsForClassification(String assetClassificationProgrammaticName, ObjectNode configuration) {
		Map<String, JsonNode> assetsMap = new HashMap<>();
		for (JsonNode asset : configuration.path("assets")) {
			if (asset.get("assetClassificationProgrammaticName").asText().equals(assetClassificationProgrammaticName)) {
				Pair<String, String> comparator = AssetComparatorUtility.getComparatorForAsset(asset);
				if (comparator != null) {
					assetsMap.put(comparator.getValue(), asset);
				}
			}
		}
		return assetsMap;
	}

	private void removeDetectedAssetsFromFurtherInterrogation(ArrayNode detectedAssets, Map<String, JsonNode> assetsMap) {
		for (JsonNode asset : detectedAssets) {
			Pair<String, String> comparator = AssetComparatorUtility.getComparatorForAsset(asset);
			if (comparator != null) {
				String mapKey = comparator.getValue();
				assetsMap.remove(mapKey);
			}
		}
	}

	/**
	 * Each failed asset's errors array, created empty if absent, is appended to the map entry with
	 * the same comparator value.
	 */
	private void addErrorsToAsset(ArrayNode failedAssets, Map<String, JsonNode> assetsMap) {
		for (JsonNode failedAsset : failedAssets) {
			Pair<String, String> comparator = AssetComparatorUtility.getComparatorForAsset(failedAsset);
			if (comparator != null) {
				String mapKey = comparator.getValue();
				JsonNode asset = assetsMap.get(mapKey);
				ArrayNode failedAssetErrors = ((ObjectNode) failedAsset).withArray("errors");
				((ObjectNode) asset).withArray("errors").addAll(failedAssetErrors);
			}
		}
	}

}
