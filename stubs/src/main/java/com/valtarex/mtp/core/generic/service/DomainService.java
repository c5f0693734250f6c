// Stand-in for the host platform's API (not the host's own code): one named service of JSON
// documents, kept in memory, that runs the handlers registered for it around each change and query.
package com.valtarex.mtp.core.generic.service;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnAfterQuery;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.model.exception.MtpCoreError;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;

/**
 * Documents are kept in creation order and handed out as copies. The store is locked only while it
 * is read or written, never while a handler runs.
 */
public class DomainService {

    private final String path;
    private final Map<String, ObjectNode> documents = new LinkedHashMap<>();
    private volatile List<Object> handlers = Collections.emptyList();

    public DomainService(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The handler beans of this service, in the order the host calls them.
     */
    public void setHandlers(List<Object> handlers) {
        this.handlers = new ArrayList<>(handlers);
    }

    public JsonNode create(JsonNode document) {
        ObjectNode created = (ObjectNode) notify(OnBeforeCreate.class, document.deepCopy(), OnBeforeCreate::onBeforeCreate);
        if (!created.hasNonNull("_id")) {
            created.put("_id", UUID.randomUUID().toString());
        }
        synchronized (documents) {
            documents.put(created.get("_id").asText(), created.deepCopy());
        }
        return notify(OnAfterCreate.class, created, OnAfterCreate::onAfterCreate);
    }

    public JsonNode getById(String id, String fields) {
        synchronized (documents) {
            ObjectNode document = documents.get(id);
            return document == null ? null : document.deepCopy();
        }
    }

    public Page<JsonNode> getPage(Pageable pageable, Filter filter) {
        List<JsonNode> found = find(filter);
        Sort sort = pageable.getSort();
        if (sort != null) {
            found.sort(comparator(sort));
        }
        int from = Math.min((int) pageable.getOffset(), found.size());
        ArrayNode content = JsonNodeFactory.instance.arrayNode();
        content.addAll(found.subList(from, Math.min(from + pageable.getPageSize(), found.size())));
        List<JsonNode> queried = new ArrayList<>();
        notify(OnAfterQuery.class, content, OnAfterQuery::onAfterQuery).forEach(queried::add);
        return new PageImpl<>(queried, pageable, found.size());
    }

    public long count(Filter filter) {
        return find(filter).size();
    }

    /**
     * Deep-merges the patch into the stored document; the update handlers see the merged document.
     * The patch is merged again under the lock, so a concurrent change is not lost.
     */
    public JsonNode patchUpdate(String id, JsonNode patch) {
        notify(OnBeforeUpdate.class, JsonUtil.merge(existing(id), patch.deepCopy()), OnBeforeUpdate::onBeforeUpdate);
        ObjectNode updated;
        synchronized (documents) {
            updated = (ObjectNode) JsonUtil.merge(existing(id), patch.deepCopy());
            documents.put(id, updated.deepCopy());
        }
        return notify(OnAfterUpdate.class, updated, OnAfterUpdate::onAfterUpdate);
    }

    public JsonNode putUpdate(String id, JsonNode document) {
        existing(id);
        ObjectNode replaced = (ObjectNode) notify(OnBeforeUpdate.class, document.deepCopy(), OnBeforeUpdate::onBeforeUpdate);
        replaced.put("_id", id);
        synchronized (documents) {
            existing(id);
            documents.put(id, replaced.deepCopy());
        }
        return notify(OnAfterUpdate.class, replaced, OnAfterUpdate::onAfterUpdate);
    }

    public void delete(Filter filter) {
        for (JsonNode document : find(filter)) {
            JsonNode deleted = notify(OnBeforeDelete.class, document, OnBeforeDelete::onBeforeDelete);
            synchronized (documents) {
                documents.remove(document.get("_id").asText());
            }
            notify(OnAfterDelete.class, deleted, OnAfterDelete::onAfterDelete);
        }
    }

    private ObjectNode existing(String id) {
        JsonNode document = getById(id, null);
        if (document == null) {
            throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND,
                    MtpCoreError.SERVICE_ENTITY_NOT_FOUND.getProgrammaticErrorCode(), path, id);
        }
        return (ObjectNode) document;
    }

    private List<JsonNode> find(Filter filter) {
        List<JsonNode> found = new ArrayList<>();
        synchronized (documents) {
            for (ObjectNode document : documents.values()) {
                if (filter.matches(document)) {
                    found.add(document.deepCopy());
                }
            }
        }
        return found;
    }

    private <T> JsonNode notify(Class<T> type, JsonNode node, BiFunction<T, JsonNode, JsonNode> call) {
        for (Object handler : handlers) {
            if (type.isInstance(handler)) {
                node = call.apply(type.cast(handler), node);
            }
        }
        return node;
    }

    private static Comparator<JsonNode> comparator(Sort sort) {
        Comparator<JsonNode> comparator = (first, second) -> 0;
        for (Sort.Order order : sort) {
            Comparator<JsonNode> byField = Comparator.comparing(
                    document -> at(document, order.getProperty()), DomainService::compareValues);
            comparator = comparator.thenComparing(order.isAscending() ? byField : byField.reversed());
        }
        return comparator;
    }

    private static JsonNode at(JsonNode document, String dottedPath) {
        JsonNode node = document;
        for (String name : dottedPath.split("\\.")) {
            node = node.path(name);
        }
        return node;
    }

    // Missing and null values sort first, numbers by value, anything else by its text.
    private static int compareValues(JsonNode first, JsonNode second) {
        boolean firstAbsent = first.isMissingNode() || first.isNull();
        boolean secondAbsent = second.isMissingNode() || second.isNull();
        if (firstAbsent || secondAbsent) {
            return Boolean.compare(!firstAbsent, !secondAbsent);
        }
        if (first.isNumber() && second.isNumber()) {
            return first.decimalValue().compareTo(second.decimalValue());
        }
        return first.asText().compareTo(second.asText());
    }
}
