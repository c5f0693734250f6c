/*
 * Maps each detection type name to its task class and creates task instances from the discovery
 * child context. The caller passes the task's JSON node and job id, and these become constructor
 * arguments of the new task.
 */
package com.valtarex.taf.plugin.discovery.constants;

import com.valtarex.taf.plugin.discovery.service.detection.AbstractDetectionTask;
import com.valtarex.taf.plugin.discovery.service.detection.AssetInterrogationDetectionTask;
import com.valtarex.taf.plugin.discovery.service.detection.AssetRetrievalDetectionTask;
import com.valtarex.taf.plugin.discovery.service.detection.CommunicationProtocolIdentificationDetectionTask;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

public class DetectionTasks 
{
    
    /**
     * Filled once in the static block and only read after that, so the three entries are the only
     * detection types getDetectionTask accepts.
     */
    private static final Map<String, Class<? extends AbstractDetectionTask>> tasks = new HashMap<>();
    
    /**
     * The qualifier selects the child context built in PluginConfiguration over the host context,
     * so that tasks are created where their classes are registered.
     */
    @Autowired
    @Qualifier("discoveryApplicationContext")
    private ApplicationContext context;
    
    public static final String COMMUNICATION_PROTOCOL_IDENTIFICATION = "CommunicationProtocolIdentification";
    public static final String ASSET_INTERROGATION = "AssetInterrogation";
    public static final String ASSET_RETRIEVAL = "AssetRetrieval";
    
    static 
    {
        tasks.put(ASSET_RETRIEVAL, AssetRetrievalDetectionTask.class);
        tasks.put(COMMUNICATION_PROTOCOL_IDENTIFICATION, CommunicationProtocolIdentificationDetectionTask.class);
        tasks.put(ASSET_INTERROGATION, AssetInterrogationDetectionTask.class);
    }
    
    /**
     * Lookup is exact and case-sensitive. For example, "AssetRetrieval" yields
     * AssetRetrievalDetectionTask, which is then created with (detectionTaskNode, jobId) as
     * constructor arguments. "assetretrieval", or a null value, finds no entry and throws
     * IllegalArgumentException. Spring uses the explicit arguments only when it creates a new
     * instance during this call.
     */
    public AbstractDetectionTask getDetectionTask(String value, JsonNode detectionTaskNode, String jobId)
    {
        Class<? extends AbstractDetectionTask> type = tasks.get(value);
        
        if (type == null)
        {
            throw new IllegalArgumentException("Not a valid detection task : " + value);
        }
        
        return context.getBean(type, detectionTaskNode, jobId);
    }
}
