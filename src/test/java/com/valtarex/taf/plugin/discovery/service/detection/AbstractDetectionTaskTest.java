/*
 * Checks how a detection task configured with addingProperties copies values onto an asset. A
 * dotted key becomes nested objects. A Provided entry takes its value by programmaticName from the
 * job result's extraProperties, and a Specified entry writes its fixed value. Job extra properties
 * that no entry maps stay on the asset under extraProperties.
 */
package com.valtarex.taf.plugin.discovery.service.detection;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.junit.Test;

public class AbstractDetectionTaskTest {

    private static JsonNode json(String text) throws IOException {
        return new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    @Test
    public void assignmentsWriteNestedKeysMapProvidedValuesAndKeepTheRestAsExtraProperties() throws IOException {
        // The macAddress entry has no matching value in the job's extraProperties below, so the
        // expected asset has no macAddress field.
        AbstractDetectionTask task = new AssetRetrievalDetectionTask(json("{"
                + "'assigningClassificationProgrammaticName':'networkDiscoveredAssets','addingProperties':["
                + "{'key':'identification.address','source':'Provided','programmaticName':'address'},"
                + "{'key':'macAddress','source':'Provided','programmaticName':'macAddress'},"
                + "{'key':'a.b.c','source':'Specified','value':true}]}"), "job-1");
        JsonNode fromJob = json("{'protocolConfigurations':[{'protocolProgrammaticName':'snmp'}],"
                + "'extraProperties':{'address':'127.0.0.1','hostNames':['localhost']}}");
        // The asset starts with an errors array and its own extraProperties, so the test shows
        // what happens to existing fields.
        ObjectNode asset = (ObjectNode) json("{'errors':[{'mtpError':'e'}],'extraProperties':{'sysName':'s'}}");

        task.applyTaskAssigmentsToAsset(fromJob, asset);

        // Expected outcome: errors is gone, address is moved to identification.address and leaves
        // extraProperties, and hostNames is merged in beside the asset's sysName.
        // protocolConfigurations is copied from the job, and the classification name is set from
        // assigningClassificationProgrammaticName.
        assertEquals(json("{'identification':{'address':'127.0.0.1'},'a':{'b':{'c':true}},"
                + "'extraProperties':{'sysName':'s','hostNames':['localhost']},"
                + "'protocolConfigurations':[{'protocolProgrammaticName':'snmp'}],"
                + "'assetClassificationProgrammaticName':'networkDiscoveredAssets'}"), asset);
    }

    @Test
    public void unmappedExtraPropertiesBecomeTheAssetsExtraPropertiesWhenItHasNone() throws IOException {
        AbstractDetectionTask task = new AssetRetrievalDetectionTask(json("{'addingProperties':["
                + "{'key':'identification.type','source':'Provided','programmaticName':'type'}]}"), "job-1");
        ObjectNode asset = (ObjectNode) json("{}");

        // Here the asset has no extraProperties, so the unmapped macAddress is expected to create
        // it. The mapped type is expected to be removed from it.
        task.applyTaskPropertiesToAsset(json("{'extraProperties':{'type':'IPv4','macAddress':'m'}}"), asset);

        assertEquals(json("{'identification':{'type':'IPv4'},'extraProperties':{'macAddress':'m'}}"), asset);
    }
}
