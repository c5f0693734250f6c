/*
 * String keys and fixed values for job requests and job results, grouped by the field they belong
 * to.
 */
package com.valtarex.taf.plugin.discovery.constants;

/**
 * Various constants that define the Job request and result formats in the MTP. 
 */
public class JobConstants 
{
    // Job request parameters
    public static final String PATH                             = "jobs";
    /**
     * The job identifier key.
     */
    public static final String ID                               = "_id";
    /**
     * Same value as DetectionTaskConstants.COMMAND_PROGRAMMATIC_NAME.
     */
    public static final String CMD_PROG_NAME                    = "commandProgrammaticName";
    public static final String RUN_MODE                         = "runMode";
    /**
     * The two allowed values of the runMode field.
     */
    public static final String RUN_MODE_SYNCH                   = "sync";
    public static final String RUN_MODE_ASYNCH                  = "async";
    
    public static final String PRIORITY                         = "priority";
    
    // Job result fields
    public static final String STATUS                           = "status";
    /**
     * Allowed values of the status field.
     */
    public static final String STATUS_OK                        = "OK";
    public static final String STATUS_WARNING                   = "Warning";
    public static final String STATUS_CRITICAL                  = "Critical";

    public static final String STATE                            = "state";
    public static final String STATE_NEW                        = "New";
    /**
     * Its value "Running" equals DiscoveryRequestState.RUNNING's toString.
     */
    public static final String STATE_RUNING                     = "Running";
    /**
     * Despite its name, this constant holds "Suspended"; any comparison uses that string.
     */
    public static final String STATE_CANCELLED                  = "Suspended";
    public static final String STATE_INTERRUPTED                = "Interrupted";
    public static final String STATE_PENDING                    = "Pending";
    public static final String STATE_COMPLETED                  = "Completed";
    public static final String STATE_EXCEPTION                  = "Exception";
    
    /**
     * Keys read inside the execution details: the multi-node flag and the executing nodes.
     */
    public static final String EXE_DETAILS                      = "executionDetails";
    public static final String EXE_DETAILS_MULTI_NODE           = "multiNode";
    public static final String EXE_DETAILS_NODES                = "executingNodes";
    
    /**
     * The RESULTS_ prefix is only in the constant names; the strings themselves carry no prefix,
     * so RESULTS_OUTCOME is just "outcome".
     */
    public static final String RESULTS                          = "results";
    public static final String RESULTS_NODE_ID                  = "nodeIdentifier";
    public static final String RESULTS_OUTCOME                  = "outcome";
    public static final String RESULTS_OUTCOME_RETURNED         = "returnedData";
    /**
     * Same value as ErrorConstants.OBJ_ERRORS_ATTB.
     */
    public static final String RESULTS_OUTCOME_ERRORS           = "errors";
    public static final String RESULTS_PROGRESS                 = "progress";
    public static final String RESULTS_PROGRESS_INDICATOR       = "indicator";
    /**
     * Same value as ErrorConstants.MESSAGE_ATTB.
     */
    public static final String RESULTS_PROGRESS_MSG             = "message";
    public static final String RESULTS_ADDTL_DETAILS            = "additionalDetails";
   
    
    public static final String PARAM_DATA                       = "parameterData";
    public static final String START_TIME                       = "startTime";
    public static final String END_TIME                         = "endTime";
    public static final String ACTIVE                           = "active";
    public static final String RUN_ON_CREATE                    = "runOnCreate";
    public static final String SCHEDULED_JOB_ID                 = "scheduledJobId";
    public static final String EXECUTION_CONTEXT                = "runAsExecutionContext";
    
    /**
     * Same value as ErrorConstants.MTP_ERROR_ATTB.
     */
    public static final String RESULTS_ERROR_MTP_ERROR          = "mtpError";
    
    public static final String PARENT_JOBS                      = "parentJobs";
    
   
    
    /**
     * Protected so the class can be subclassed but not instantiated directly from outside its
     * package.
     */
    protected JobConstants()
    {
        
    }
}
