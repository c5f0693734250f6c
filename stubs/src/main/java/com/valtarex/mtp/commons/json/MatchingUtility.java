// Stand-in for the host platform's API (not the host's own code): regex constraint matching.
package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class MatchingUtility {

    private MatchingUtility() {
    }

    /**
     * True for text that compiles as a regex.
     */
    public static boolean validatAddressConstraint(JsonNode constraint) {
        if (constraint == null || !constraint.isTextual()) {
            return false;
        }
        try {
            Pattern.compile(constraint.asText());
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * True when the asset's value under a pair's value name, found anywhere in it, fully matches the
     * regex under the pair's constraint name of some constraint.
     */
    public static boolean isMatchingValueFoundInConstraints(List<MatchingPair> pairs, JsonNode asset,
            Map<String, JsonNode> constraints) {
        for (MatchingPair pair : pairs) {
            JsonNode value = asset.findValue(pair.valueName);
            if (value == null) {
                continue;
            }
            for (JsonNode constraint : constraints.values()) {
                JsonNode regex = constraint.get(pair.constraintName);
                if (regex != null && value.asText().matches(regex.asText())) {
                    return true;
                }
            }
        }
        return false;
    }
}
