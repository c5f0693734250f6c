// Stand-in for the host platform's API (not the host's own code): one handler type the host calls.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnPluginStop {
    JsonNode onPluginStop(JsonNode node);
}
