package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.utilities.DiscoveryDatabaseUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * Seeds the base discovery tree once: discoveryAssets, then network scanning, then snmp
 * classifications, with the detection tasks linked to them.
 */
public class DiscoveryInitializationHandler implements OnPluginInitialization {
    @Autowired
    DomainServiceFactory domainServiceFactory;

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryInitializationHandler.class);

    /**
     * Seeds Discovery base data into discovery.
     * @param jsonNode JsonNode
     * @return jsonNode JsonNode
     */
    @Override
    public JsonNode onPluginInitialization(JsonNode jsonNode) {
        // Only the top classification is checked. Once it exists, nothing below it is seeded
        // again.
        try {
            // Find top level classification if present.
            String topClassificationId = DiscoveryDatabaseUtility.getIdInFindOnebyProperty(
                    "programmaticName",
                    "discoveryAssets",
                    "assetclassifications",
                    domainServiceFactory
            );
            // Top level classification is available
            if (topClassificationId != null) {
                //no need to seed again
                return jsonNode;
            }
            // The order below matters, because each relationship needs the ids returned by the
            // earlier creates.
            DomainService classificationService =  domainServiceFactory.get(
                    "assetclassifications"
            );
            DomainService classificationRelService =  domainServiceFactory.get(
                    "assetclassificationrelationships"
            );
            DomainService detectionTaskService =  domainServiceFactory.get(
                    "detectiontasks"
            );
            DomainService classificationDetectionTaskRelService =  domainServiceFactory.get(
                    "classificationdetectionrelationships"
            );

            // Add top level classification
            String savedTopClassificationId = addRecordToCollection(
                    classificationService, "discovery_assets_classification.json");
            // Add network scanning classification
            String savedNetworkScanningClassificationId = addRecordToCollection(
                    classificationService, "network_discovered_assets_classification.json");
            // Add relationship between top level classification to network scanning classification
            addRecordToRelationship(classificationRelService,
                    savedTopClassificationId, savedNetworkScanningClassificationId);
            // Add network scanning detection task
            String savedNetworkScanningTaskId = addRecordToCollection(detectionTaskService,
                    "network_scanning_detection_task.json");
            // Add relationship between top level classification to network scanning detection task
            addRecordToRelationship(classificationDetectionTaskRelService,
                    savedTopClassificationId, savedNetworkScanningTaskId);
            // Add snmp classification
            String savedSnmpClassificationId =
                    addRecordToCollection(classificationService, "snmp_discovered_assets_classification.json");
            // Add relationship between network scanning classification to snmp classification
            addRecordToRelationship(classificationRelService, savedNetworkScanningClassificationId,
                    savedSnmpClassificationId);
            // The snmp detection task is linked to the network scanning classification, not to the
            // snmp classification.
            String savedSnmpTaskId =
                    addRecordToCollection(detectionTaskService, "snmp_detection_task.json");
            // Add relationship between network scanning classification to snmp detection task
            addRecordToRelationship(classificationDetectionTaskRelService,
                    savedNetworkScanningClassificationId, savedSnmpTaskId);
            return jsonNode;
        } catch (IOException io) {
            // A seed file that cannot be read stops seeding with 400. Records already created stay
            // in place.
            throw new MtpRuntimeException(io,
                    HttpStatus.BAD_REQUEST,
                    "taf-plugin-discovery.error.discovery.seed-data-not-saved-successfully");
        }

    }

    /**
     * Adds a relationship json-node data to a service request as parameter.
     * @param relationshipService DomainService
     * @param sourceId String
     * @param targetId String
     * @throws IOException throws IOException if the relationship is not built successfully.
     */
    private void addRecordToRelationship(DomainService relationshipService, String sourceId, String targetId)
            throws IOException {
        JsonNode relationship = DiscoveryDatabaseUtility.buildRelationship(sourceId, targetId);
        // Only classification-to-detection links get priority 1. Classification-to-classification
        // links are saved without one.
        if ("classificationdetectionrelationships".equals(relationshipService.getPath())) {
            ((ObjectNode) relationship).put("priority", 1);
        }
        JsonNode savedRelationship = relationshipService.create(relationship);
        LOGGER.debug("Classification relationship was saved. {}", savedRelationship);
    }

    /**
     * Reads a json file from resources and adds the json data to a record service as parameter.
     * @param service DomainService
     * @param resource String
     * @return id of the record created in database
     * @throws IOException throws IOException when the json data is not read successfully.
     */
    private String addRecordToCollection(DomainService service, String resource)
            throws IOException {
        // Seed files are read from the detection/ folder on the classpath.
        URL detectionResource =
                DiscoveryInitializationHandler.class.getClassLoader().getResource(
                        "detection/" + resource
                );
        JsonNode classification = JsonLoader.fromURL(detectionResource);
        JsonNode savedRecord = service.create(classification);
        LOGGER.debug("Record {} with data in resource {} was saved.", savedRecord, resource);
        // The id assigned by create is what the relationships are built from.
        return savedRecord.get("_id").asText();
    }
}
