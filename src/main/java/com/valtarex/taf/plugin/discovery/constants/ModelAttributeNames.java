/*
 * Gathers the string keys the discovery plugin uses to name entity services and to read and write
 * fields of JSON documents, so every handler spells a key the same way. The values must match the
 * stored data exactly, because lookups compare whole strings; renaming a constant is harmless,
 * changing its value is not. The handlers shown pass the service names to DomainServiceFactory.get
 * and use the field names with JsonNode.get and in query filters.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class ModelAttributeNames {
    /**
     * Lower-case field keys for address values; IPV4_ADDRESS_TYPE and IPV6_ADDRESS_TYPE below hold
     * the capitalized forms, which are separate strings and cannot stand in for these.
     */
    public static final String IPV4_ADDRESS = "ipv4";
    public static final String IPV6_ADDRESS = "ipv6";
    public static final String NAME = "name";
    public static final String REQUEST_STATUS = "requestStatus";
    /**
     * Names ending in _SERVICE are passed to DomainServiceFactory.get by the handlers to reach the
     * matching entity service, so each must equal a registered service name character for
     * character.
     */
    public static final String DISCOVERED_OBJECTS_SERVICE = "discoveredobjects";
    public static final String DISCOVERY_REQUEST_RELATIONSHIP_SERVICE = "discoveryrequestrelationships";
    public static final String DISCOVERY_PROTOCOL_RELATIONSHIP_SERVICE = "discoveryprotocoltrelationships";
    public static final String DISCOVERY_MODEL = "discoveryrequests";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String PROTOCOL_DISCOVERY_CREDENTIALS = "protocolConfiguration";
    /**
     * Relationship documents link two entities through these keys. In the handlers, a parent
     * classification is the sourceId and a child classification is the targetId of an asset
     * classification relationship. A classification is the sourceId and a detection task is the
     * targetId of a classification detection relationship.
     */
    public static final String TARGET_DIRECTION = "targetId";
    public static final String SOURCE_DIRECTION = "sourceId";
    public static final String OBJECT_ID = "_id";
    /**
     * Holds the same string as ADDRESS_CONSTRAINT, so both constants address one field.
     */
    public static final String AGENT_ADDRESS = "addressConstraint";
    public static final String DISCOVERY_CONSTRAINTS_SERVICE = "discoveryconstraints";
    public static final String ASSET_CLASSIFICATION_RELATIONSHIP_SERVICE = "assetclassificationrelationships";
    public static final String ASSET_CLASSIFICATION_SERVICE = "assetclassifications";
    public static final String IPV4_ADDRESS_TYPE = "IPv4";
    public static final String IPV6_ADDRESS_TYPE = "IPv6";
    public static final String RETRIEVED_ASSETS = "assets";
    public static final String IP_RANGE = "ipRange";
    public static final String CIDR = "cidr";
    public static final String IP_START = "start";
    public static final String IP_END = "end";
    public static final String ADDRESS_CONSTRAINT = "addressConstraint";
    public static final String ADDRESS = "address";
    public static final String TYPE = "type";
    public static final String CLASSIFICATION_DETECTION_RELATIONSHIP_SERVICE = "classificationdetectionrelationships";
    public static final String DISCOVERY_LAST_JOB_ID = "lastJobId";
    public static final String MAC_ADDRESS = "macAddress";
    public static final String HOST_NAMES = "hostNames";
    public static final String IDENTIFICATION = "identification";
    public static final String AGENT = "agent";
    public static final String DATA = "data";
    public static final String ALIAS = "alias";
    public static final String VALUE = "value";
    public static final String REGISTRY = "registry";
    public static final String PROTOCOL_PROGRAMMATIC_NAME = "protocolProgrammaticName";
    public static final String DISCOVERY_ASSET_CLASSIFICATION_PROGRAMMATIC_NAME = "assetClassificationProgrammaticName";
    /**
     * The classification's own name field. Handlers compare it by value with a detection task's
     * assigningClassificationProgrammaticName, so both sides must hold identical text for a task
     * to count as assigning that classification.
     */
    public static final String ASSET_CLASSIFICATION_PROGRAMMATIC_NAME = "programmaticName";
    public static final String COMMAND_CONFIGURATION = "configuration";
    public static final String CONFIGURATIONS = "configurations";
    public static final String PROTOCOL_CONFIGURATIONS_SERVICE = "protocolconfigurations";
    public static final String PROTOCOL_CONFIGURATIONS = "protocolConfigurations";
    public static final String DISCOVERY_EXTRA_PROPERTIES = "extraProperties";
    public static final String ASSIGNING_CLASSIFICATION_PROGRAMMATIC_NAME = "assigningClassificationProgrammaticName";
    public static final String DETECTION_TASK_SERVICE = "detectiontasks";
    public static final String DISCOVERY_ASSET_ERRORS = "errors";
    /**
     * Written out in full rather than built from PLUGIN_ID, so changing PLUGIN_ID leaves this
     * value as it is.
     */
    public static final String DISCOVERY_COMMAND_PROGRAMMATIC_NAME = "taf-plugin-discovery.performDiscovery";
    public static final String INTERRUPTED = "interrupted";
    public static final String DEFAULT_TOP_ASSET_CLASSIFICATION = "discoveryAssets";
    public static final String JOBS_SERVICE = "jobs";
    public static final String PLUGIN_ID = "taf-plugin-discovery";
    public static final String DISCOVERY_REQUEST_TOPIC = "DiscoveryRequestTopic";
    public static final String PRIORITY = "priority";
    public static final String PROTOCOL_ENABLED_FOR_DISCOVERY = "enableDiscoveryUse";
    public static final String PROGRESS = "progress";
    public static final String DISCOVERED_OBJECTS = "discoveredObjects";
    public static final String MONITORABLE_OBJECTS = "monitorableObjects";
    public static final String COMPLETED_OBJECTS = "completedObjects";
    public static final String INTERROGATED_OBJECTS = "interrogatedObjects";
    public static final String CURRENT_STAGE = "currentStage";
    public static final String DISCOVERY_REQUEST_ID = "discoveryRequestId";
    public static final String MONITORABLE = "monitorable";
    public static final String DISCOVERY_TOPIC_HISTORY_SERVICE = "discoverytopicshistory";
    public static final String ENTITY_ID = "entityId";
    public static final String LAST_REQUEST_RUNNING_STATE = "lastRequestRunningState";
    public static final String LAST_PUBLISHED_TIMESTAMP = "lastPublishedTimestamp";
    /**
     * Dotted keys, a different form from the camel-case document fields around them; they are
     * matched as whole strings.
     */
    public static final String DISCOVERY_TOPIC_PUBLISH_RATE_KEY = "discovery.request.update.frequency";
    public static final String NMAP_PARAMETERS_KEY = "discovery.nmap.request.parameters";
    public static final String LAST_EXECUTION_START_TIME = "lastExecutionStartTime";
    public static final String LAST_EXECUTION_END_TIME = "lastExecutionEndTime";
    public static final String ELAPSED_EXECUTION_TIME = "elapsedExecutionTime";
    public static final String REGISTRY_ENTRY_KEY = "key";
    public static final String REGISTRY_ENTRY_VALUE = "entryValue";

    private ModelAttributeNames() {
       //Making the Utility class not to Instantiate
    }
}
