/*
 * String keys and fixed values used when reading and building detection task definitions, such as
 * rules, adding properties and asset lists.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class DetectionTaskConstants
{
    public static final String COMMAND_PROGRAMMATIC_NAME = "commandProgrammaticName";
    public static final String NEXT_CLASSIFICATIONS = "classifications";
    public static final String ASSIGNING_CLASSIFICATION = "assigningClassificationProgrammaticName";
    public static final String ADDING_PROPERTIES = "addingProperties";
    /**
     * Has the same value as RULE_PROPERTY_PROGRAMMATIC_NAME; the two names only mark which kind of
     * object the key is read from.
     */
    public static final String ADDING_PROPERTY_PROGRAMMATIC_NAME = "programmaticName";
    public static final String DETECTION_TASK_ASSETS = "assets";
    public static final String DETECTION_TASK_SERVICE = "detectiontasks";
    public static final String DETECTION_TYPE = "detectionType";
    public static final String ADDING_PROPERTY_SOURCE = "source";
    /**
     * These two are values of the source field (ADDING_PROPERTY_SOURCE), not field names.
     */
    public static final String ADDING_PROPERTY_SOURCE_PROVIDED = "Provided";
    public static final String ADDING_PROPERTY_SOURCE_SPECIFIED = "Specified";
    public static final String ADDING_PROPERTY_KEY = "key";
    public static final String ADDING_PROPERTY_VALUE = "value";
    public static final String CONFIGURATION_PROGRAMMATIC_NAME = "configurationProgrammaticName";
    public static final String DETECTION_TASK_ASSET = "asset";
    public static final String DETECTION_TASK_RULES = "detectionRules";
    public static final String DETECTION_INTERROGATION_PROPERTIES = "interrogationProperties";
    public static final String RULE_PROPERTY_PROGRAMMATIC_NAME = "programmaticName";
    public static final String RULE_TYPE = "ruleType";
    public static final String RULE_MATCHING_REGEX = "regex";
    public static final String RULE_IS_ENABLED = "enabled";
    public static final String RULE_NAME = "name";
    public static final String RULE_REGISTRY = "registry";
    public static final String DETECTION_TASK_FAILED_ASSETS = "failedAssets";
    
    /**
     * A private constructor stops anyone from creating an instance, so the class is used only
     * through its static fields.
     */
    private DetectionTaskConstants()
    {
    }
}
