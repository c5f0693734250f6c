/*
 * Message keys, not message text: each value is looked up elsewhere to produce the error text, and
 * every key starts with "taf-plugin-discovery.".
 */
package com.valtarex.taf.plugin.discovery.constants;

public class DiscoveryErrors
{
    /**
     * The first two keys cover a discovered object with no IP address and one with both addresses
     * given.
     */
    public final static String MISSING_IP_ADDRESS = "taf-plugin-discovery.error.discoveredobject.missingip";
    public final static String BOTH_ADDRESSES_SPECIFIED = "taf-plugin-discovery.error.discoveredobject.duplicateip";
    /**
     * Keys for starting or stopping a discovery task in the wrong state, for an unsupported
     * discovery, and for invalid address ranges in a request.
     */
    public final static String DISCOVERY_TASK_NOT_RUNNING = "taf-plugin-discovery.error.discovery.task.notrunning";
    public final static String DISCOVERY_TASK_ALREADY_RUNNING = "taf-plugin-discovery.error.discovery.task.alreadyrunning";
    public final static String DISCOVERY_NOTSUPPORTED = "taf-plugin-discovery.error.discovery.notsupported";
    public final static String DISCOVERY_REQUEST_INVALID_RANGES = "taf-plugin-discovery.error.discovery.invalidaddressrange";
    /**
     * Keys for nmap result handling: the parser could not be created, parsing failed, or host
     * discovery was interrupted.
     */
    public final static String FAILED_TO_CREATE_PARSER = "taf-plugin-discovery.error.nmap.parser.creation.failed";
    public final static String FAILED_TO_PARSE_NMAP = "taf-plugin-discovery.error.nmap.parser.error";
    public final static String HOST_DISCOVERY_INTERRUPTED = "taf-plugin-discovery.error.host.discovery.interrupted";
    public final static String DISCOVERY_COMMAND_MISSING_PARAMETER_DATA = "taf-plugin-discovery.error.discovery-command.missing-parameter-data";
    /**
     * Keys for detection tasks and their relationships to classifications and protocol
     * configurations, including tasks that are referred to by an old name or cannot be found.
     */
    public final static String DETECTION_TASK_NOT_CREATED = "taf-plugin-discovery.error.discovery.detectiontasknotcreated";
    public final static String EXISTING_DISCOVERED_OBJECT_MAPPED_TO_PROTOCOL_CONFIGURATION = "taf-plugin-discovery.error.discovery-protocol-relationship.existing.relationship.found";
    public static final String PARENT_CLASSIFICATION_HAS_DETECTION_TASK_FOR_CHILD_CLASSIFICATION = "taf-plugin-discovery.error.parent-classification-detection-relationship.existing.relationship.found";
    public static final String CLASSIFICATION_MAPPED_TO_DETECTION_TASKS = "taf-plugin-discovery.error.classification-detection-relationship.existing.relationship.found";
    public static final String DETECTION_TASK_USING_OLD_NAME = "taf-plugin-discovery.error.detection-task-mapped-with-old-name";
    public static final String DETECTION_TASK_NOT_FOUND = "taf-plugin-discovery.error.detection-task.not-found";
    public final static String NO_COMPATIBLE_CHILDREN = "taf-plugin-discovery.error.detection-classification-relationship.no-compatible-children";
    public static final String NO_CONFIG_PROGRAMMATIC_NAME_DEFINED = "taf-plugin-discovery.error.detection-task.configuration-programmatic-name.required-for-detection-type";
    /**
     * Unlike its neighbours, this key uses a ".constraint." segment instead of ".error.", and it
     * is a different key from INVALID_REGEX_ON_REGEX_RULE, so the two resolve to separate
     * messages.
     */
    public static final String INVALID_REGEX_PATTERN = "taf-plugin-discovery.constraint.invalid-regex-pattern";
    public final static String DETECTION_TASK_RULE_NOT_MATCHED = "taf-plugin-discovery.error.detection-asset-interrogation.rule-matching-false";
    /**
     * The three adding-property keys match the rules implied by DetectionTaskConstants: a
     * duplicate key, a Specified source with no value, and a Provided source with no programmatic
     * name.
     */
    public static final String DUPLICATE_ADDING_KEY = "taf-plugin-discovery.detection.adding-property.duplicate-key";
    public static final String VALUE_NOT_PROVIDED_FOR_SPECIFIED_TYPE = "taf-plugin-discovery.detection.adding-property.source-specified.no-value";
    public static final String PROGRAMMATIC_NAME_NOT_PROVIDED_FOR_PROVIDED_TYPE = "taf-plugin-discovery.detection.adding-property.source-provided.no-programmatic-name";
    public static final String SEED_DATA_NOT_SAVED_SUCCESSFULLY = "taf-plugin-discovery.error.discovery.seed-data-not-saved-successfully";
    public static final String EVENT_TEMPLATE_FILE_NOT_FOUND = "taf-plugin-discovery.event-template-file.not-found";
    public static final String MISSING_REGEX_ON_REGEX_RULE = "taf-plugin-discovery.regex-rule-missing-regex";
    public static final String INVALID_REGEX_ON_REGEX_RULE = "taf-plugin-discovery.regex-rule-invalid-regex";
    public static final String PRIORITY_ALREADY_ASSIGNED_TO_ANOTHER_DETECTION_RULE = "taf-plugin-discovery.detection-relationship.parent-with-given-priority-exists";
    public static final String NO_CONFIGURATIONS_FOR_PROTOCOL = "taf-plugin-discovery.no-configurations-for-protocol";
    public static final String ASSET_RETRIEVAL_TASK_FAILED = "taf-plugin-discovery.asset-retrieval-task-failed";
    
    
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private DiscoveryErrors()
    {
        
    }
}
