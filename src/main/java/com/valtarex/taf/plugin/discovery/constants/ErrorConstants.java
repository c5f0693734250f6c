/*
 * Attribute names used to build error responses, both shared ones and those for HTTP/REST.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class ErrorConstants 
{
    //shared
    public static final String EXCEPTION_ATTB       = "exception";
    public static final String MTP_ERROR_ATTB       = "mtpError";
    public static final String MESSAGE_ATTB         = "message";
    
    //HTTP/REST
    public static final String JAVAX_SERVLET_ERROR_STATUS_CODE    = "javax.servlet.error.status_code";
    public static final String ERROR_ATTB           = "error";
    public static final String OBJ_ERRORS_ATTB      = "errors";
    public static final String STATUS_ATTB          = "status";
    public static final String DATE_TIME_ATTB       = "datetime";
    public static final String TIMESTAMP_ATTB       = "timestamp";
    public static final String PATH_ATTB            = "path";
    
    /**
     * Protected rather than private, so subclasses may extend the constants while the class itself
     * is still not instantiated directly.
     */
    protected ErrorConstants()
    {
        
    }
}
