/*
 * Maps the rule-type strings stored on detection rules to enum constants and back, using a display
 * string rather than the constant name.
 */
package com.valtarex.taf.plugin.discovery.constants;

public enum RuleType {
    REGISTRY_EXISTS("RegistryExists"),
    REGISTRY_DOES_NOT_EXIST("RegistryDoesNotExist"),
    MATCH_REGEX("MatchRegex");

    private String type;

    RuleType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }

    /**
     * Case-sensitive linear match on the display string; null or any unlisted text throws
     * IllegalArgumentException.
     */
    public static RuleType getRuleType(String rule) {
        for (RuleType ruleType : RuleType.values()) {
            if (ruleType.toString().equals(rule)) {
                return ruleType;
            }
        }
        throw new IllegalArgumentException("Invalid Rule Type Provided.");
    }
}
