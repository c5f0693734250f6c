// Stand-in for the host platform's API (not the host's own code): publishes to a topic. What is
// published is kept, in the order published, in a service named after the topic.
package com.valtarex.mtp.commons.api.topics;

import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class TopicPublisher {

    private final DomainServiceFactory domainServiceFactory;
    private final String topic;
    private final String pluginId;

    public TopicPublisher(DomainServiceFactory domainServiceFactory, String topic, String pluginId) {
        this.domainServiceFactory = domainServiceFactory;
        this.topic = topic;
        this.pluginId = pluginId;
    }

    public void publish(JsonNode message) {
        ObjectNode published = JsonNodeFactory.instance.objectNode();
        published.put("pluginId", pluginId);
        published.set("message", message.deepCopy());
        domainServiceFactory.get(topic).create(published);
    }
}
