// Stand-in for the host platform's API (not the host's own code): a command the host runs as a job.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface OnExecuteCommand {
    ObjectNode onExecuteCommand(JsonNode job);
}
