/*
 * Validates discovery requests before they are created or updated, and after create, update and
 * delete publishes them to DiscoveryRequestTopic. Publishing is throttled through one history
 * record per request in the discoverytopicshistory service. While a request is RUNNING it is
 * republished only after publishRate milliseconds have passed since its last publish, and other
 * states are never throttled. onPluginStart reads publishRate from the registry, so the rate stays
 * 0 until it runs. Queried and published requests get a progress.elapsedExecutionTime computed
 * from their last execution start and end times.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.commons.api.topics.TopicPublisher;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnAfterQuery;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.handlers.OnPluginStart;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.constants.DiscoveryRequestState;
import com.valtarex.taf.plugin.discovery.utilities.TimestampGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

public class DiscoveryRequestHandler
        implements OnBeforeCreate, OnBeforeUpdate, OnAfterUpdate, OnAfterCreate, OnAfterDelete, OnPluginStart,
        OnAfterQuery {
    private static final String IP_RANGE = "ipRange";
    private static final String CIDR = "cidr";
    private static final String IP_START = "start";
    private static final String IP_END = "end";
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryRequestHandler.class);
    /**
     * MessageFormat pattern for a JsonPath filter; the doubled quotes become literal single
     * quotes, so field entityId and id abc give [?(@.entityId=='abc')].
     */
    private static final String JSON_QUERY_FILTER = "[?(@.{0}==''{1}'')]";
    private static final int DEFAULT_PUBLISH_RATE = 1000;
    /**
     * Minimum gap in milliseconds between publishes of a RUNNING request; it is 0 until
     * onPluginStart sets it.
     */
    private int publishRate;

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private JobService jobService;

    /**
     * Built in init rather than inline because it needs domainServiceFactory, which is still null
     * while the constructor runs under field injection.
     */
    private TopicPublisher discoveryRequestTopicPublisher;

    @PostConstruct
    public void init() {
        discoveryRequestTopicPublisher =
                new TopicPublisher(domainServiceFactory, "DiscoveryRequestTopic", "taf-plugin-discovery");
    }

    /**
     * Requires both start and end inside an ipRange object; a null ipRangeNode means the cidr form
     * was chosen, so nothing is checked here.
     */
    private void validateRange(JsonNode ipRangeNode, JsonNode ipAddressNode) {
        if (ipRangeNode != null) {
            JsonNode ipRangeStart = ipRangeNode.get(IP_START);
            JsonNode ipRangeEnd = ipRangeNode.get(IP_END);
            if (ipRangeStart == null || ipRangeEnd == null) {
                LOGGER.error("Invalid request: Beginning oe the end of the IP range is not provided "
                        + ipRangeNode.asText());
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                        "taf-plugin-discovery.error.discovery.invalidaddressrange",
                        new Object[]{ipAddressNode.asText(), ipAddressNode.asText()});
            }
        }

    }

    /**
     * Exactly one of ipRange or cidr must be present under the given address type; an absent
     * address type is skipped because validateInputParameters has already ensured one type exists.
     */
    private void validateRangeAndCIDR(JsonNode dataIn, String ipAddressType) {
        JsonNode ipAddressNode = dataIn.get(ipAddressType);
        if (ipAddressNode != null) {
            JsonNode ipRangeNode = ipAddressNode.get(IP_RANGE);
            JsonNode ipCIDRNode = ipAddressNode.get(CIDR);
            if (ipRangeNode == null && ipCIDRNode == null) {
                LOGGER.error("Invalid request: CIDR and the range are not provided for " + ipAddressNode.asText());
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                        "taf-plugin-discovery.error.discovery.invalidaddressrange",
                        new Object[]{ipAddressNode.asText(), ipAddressNode.asText()});
            } else if (ipRangeNode != null && ipCIDRNode != null) {
                LOGGER.error("Invalid request: CIDR and the range are both provided for " + ipAddressNode.asText());
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                        "taf-plugin-discovery.error.discovery.invalidaddressrange",
                        new Object[]{ipAddressNode.asText(), ipAddressNode.asText()});
            }
            // Reached only after the exactly-one check, so a null range here means cidr was
            // supplied.
            validateRange(ipRangeNode, ipAddressNode);
        }
    }

    /**
     * Rejects requests with neither or both of ipv4 and ipv6, then checks the form of whichever is
     * present; the call for the absent type does nothing.
     */
    private void validateInputParameters(JsonNode dataIn) {
        if (dataIn.get("ipv4") == null && dataIn.get("ipv6") == null) {
            LOGGER.error("Invalid request: both IPV4 and IPV6 ranges are not provided");
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                    "taf-plugin-discovery.error.discoveredobject.missingip");
        } else if (dataIn.get("ipv4") != null && dataIn.get("ipv6") != null) {
            LOGGER.error(
                    "Invalid request: both IPV4 and IPV6 ranges are provided. The request can have only one address type");
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                    "taf-plugin-discovery.error.discoveredobject.duplicateip",
                    dataIn.get("ipv4").asText(),
                    dataIn.get("ipv6").asText());
        }

        validateRangeAndCIDR(dataIn, "ipv4");
        validateRangeAndCIDR(dataIn, "ipv6");
    }

    /**
     * Create and update share the same validation; the input is returned unchanged, and a failing
     * check aborts with a 400 MtpRuntimeException.
     */
    @Override
    public JsonNode onBeforeCreate(JsonNode dataIn) {
        validateInputParameters(dataIn);
        return dataIn;
    }

    @Override
    public JsonNode onBeforeUpdate(JsonNode dataIn) {
        validateInputParameters(dataIn);
        return dataIn;
    }

    /**
     * Publishes only when evaluateHistory allows it, which also records the publish; a throttled
     * update is returned without the elapsed-time field.
     */
    @Override
    public JsonNode onAfterCreate(JsonNode jsonNode) {
        if (evaluateHistory(jsonNode)) {
            return publish(jsonNode);
        }
        return jsonNode;
    }

    @Override
    public JsonNode onAfterDelete(JsonNode request) {
        // path and asText give an empty string when lastJobId is absent, so isBlank covers missing
        // ids as well as empty ones.
        String lastJobId = request.path("lastJobId").asText();
        if (!StringUtils.isBlank(lastJobId)) {
            jobService.cancelJob(lastJobId, true);
        }
        // Deletes this request's throttle history and then publishes without consulting
        // evaluateHistory, so deletions are never throttled.
        DomainService historyService = this.domainServiceFactory.get("discoverytopicshistory");
        Filter filter = new Filter();
        filter.setJsonPathQuery(
                MessageFormat.format(
                        JSON_QUERY_FILTER,
                        "entityId",
                        request.path("_id").asText()));

        historyService.delete(filter);
        return publish(request);
    }

    @Override
    public JsonNode onAfterUpdate(JsonNode jsonNode) {
        if (evaluateHistory(jsonNode)) {
            return publish(jsonNode);
        }
        return jsonNode;
    }

    @Override
    public JsonNode onPluginStart(JsonNode plugin) {
        DomainService registryService = this.domainServiceFactory.get("registry");
        Filter filter = new Filter();
        filter.setQuery(
                Criteria.where(
                                "key")
                        .is("discovery.request.update.frequency")
                        .getCriteriaObject().toString());
        Page<JsonNode> page =
                registryService.getPage(
                        new PageRequest(0, 1), filter);
        if (page.hasContent()) {
            // asInt(0) yields 0 for a missing or non-numeric entryValue, so an entry of 250 gives
            // 250 ms, while 0, a negative value or non-numeric text falls back to 1000.
            int result = page.getContent().get(0).path("entryValue").asInt(0);
            if (result < 1) {
                publishRate = DEFAULT_PUBLISH_RATE;
            } else {
                publishRate = result;
            }
        } else {
            publishRate = DEFAULT_PUBLISH_RATE;
        }

        LOGGER.debug("Discovery Request Publish Rate for metrics updates gated at {} milliseconds.", publishRate);
        return plugin;
    }


    @Override
    public JsonNode onAfterQuery(JsonNode requests) {
        // One timestamp for the whole batch, so every running request in a result is measured
        // against the same instant.
        long now = System.currentTimeMillis();
        requests.forEach(
                request -> injectTimeCalculation(request, now));
        return requests;
    }

    /**
     * Adds the elapsed time before sending; a publishing failure is only logged, so the create,
     * update or delete that triggered it still returns normally.
     */
    private JsonNode publish(JsonNode jsonNode) {
        injectTimeCalculation(jsonNode, System.currentTimeMillis());

        try {
            discoveryRequestTopicPublisher.publish(jsonNode);
        } catch (Exception e) {
            LOGGER.error("Error publishing discovery request changes {} ", jsonNode, e);
        }

        return jsonNode;
    }

    /**
     * Decides whether to publish and, when it does, records the time and state in the history
     * record. With publishRate 1000 and the last publish at 5000, a RUNNING update at 5600 gives
     * 600 < 1000, so it returns false and leaves the history untouched; at 6200 the gap is 1200,
     * so the history is patched and true is returned.
     */
    private boolean evaluateHistory(JsonNode request) {
        DomainService historyService = this.domainServiceFactory.get("discoverytopicshistory");
        Filter filter = new Filter();
        filter.setJsonPathQuery(
                MessageFormat.format(
                        JSON_QUERY_FILTER,
                        "entityId",
                        request.path("_id").asText()));
        Page<JsonNode> page = historyService.getPage(new PageRequest(0, 1), filter);
        // A missing requestStatus counts as STOPPED, which is never throttled.
        String requestState = request.path("requestStatus").asText(DiscoveryRequestState.STOPPED.toString());

        if (page.hasContent()) {
            ObjectNode history = (ObjectNode) page.getContent().get(0);
            long currentTime = System.currentTimeMillis();
            if (requestState.equals(DiscoveryRequestState.RUNNING.toString())) {
                if (currentTime - history.path("lastPublishedTimestamp").asLong() < publishRate) {
                    LOGGER.debug(
                            "Request {} made a request to publish but it has been too recent since the last"
                                    + " publish.  Blocking request.", request.get("_id").asText());
                    return false;
                }
            }

            history.put("lastRequestRunningState", requestState);
            history.put("lastPublishedTimestamp", System.currentTimeMillis());
            historyService.patchUpdate(history.get("_id").asText(), history);
            return true;
        } else {
            // First publish for this request: create its history record and always publish.
            ObjectNode history = JsonNodeFactory.instance.objectNode();
            history.set("entityId", request.get("_id"));
            history.put("lastRequestRunningState", requestState);
            history.put("lastPublishedTimestamp", System.currentTimeMillis());
            historyService.create(history);
            return true;
        }
    }

    /**
     * Does nothing without a start time. With a start but no end, the request counts as still
     * running and the delta is taken from now; otherwise it is taken from the recorded end.
     * with("progress") reuses or creates the progress object, and the cast requires request to be
     * a JSON object.
     */
    private void injectTimeCalculation(JsonNode request, long now) {
        String startTime = request.path("lastExecutionStartTime").asText();
        if (StringUtils.isBlank(startTime)) {
            return;
        }
        String endTime = request.path("lastExecutionEndTime").asText();
        if (StringUtils.isBlank(endTime)) {
            ((ObjectNode) request).with("progress").put("elapsedExecutionTime",
                    TimestampGenerator.timeDelta(now, startTime));
        } else {
            ((ObjectNode) request).with("progress").put("elapsedExecutionTime",
                    TimestampGenerator.timeDelta(endTime, startTime));
        }
    }

}
