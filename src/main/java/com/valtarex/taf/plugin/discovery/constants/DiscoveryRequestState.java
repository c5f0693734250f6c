/*
 * Lifecycle states of a discovery request, each carrying its display text.
 */
package com.valtarex.taf.plugin.discovery.constants;

public enum DiscoveryRequestState 
{
    COMPLETED("Completed"),
    RUNNING("Running"),
    STOPPED("Stopped"),
    KILLED("Killed"),
    FAILED("Failed");
    
    private String state;
    
    private DiscoveryRequestState(String state)
    {
        this.state = state;
    }
    
    /**
     * Returns the display text, such as "Running", while name() returns "RUNNING"; valueOf accepts
     * only the name() form.
     */
    @Override
    public String toString()
    {
        return state;
    }
}
