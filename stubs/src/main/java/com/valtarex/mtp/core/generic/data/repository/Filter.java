// Stand-in for the host platform's API (not the host's own code): a query on a domain service.
package com.valtarex.mtp.core.generic.data.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The query is JSON text whose every field (a dotted path) must equal its value, or differ from it
 * when the value is {"$ne": value}; a path through an array matches when any element does, and a
 * null value matches a missing field. The JSON-path query is a filter such as
 * [?(@.entityId=='abc')] that the document must pass. Both apply when both are set; a filter with
 * neither matches every document.
 */
public class Filter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String query;
    private JsonNode parsedQuery;
    private JsonPath jsonPathQuery;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        try {
            this.parsedQuery = MAPPER.readTree(query);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.query = query;
    }

    public void setJsonPathQuery(String jsonPathQuery) {
        this.jsonPathQuery = JsonPath.compile("$" + jsonPathQuery);
    }

    public boolean matches(JsonNode document) {
        if (parsedQuery != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = parsedQuery.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (!matches(document, field.getKey().split("\\."), 0, field.getValue())) {
                    return false;
                }
            }
        }
        if (jsonPathQuery != null) {
            List<?> found = JsonPath.parse("[" + document + "]").read(jsonPathQuery);
            return !found.isEmpty();
        }
        return true;
    }

    private static boolean matches(JsonNode node, String[] path, int index, JsonNode expected) {
        if (node != null && node.isArray()) {
            for (JsonNode element : node) {
                if (matches(element, path, index, expected)) {
                    return true;
                }
            }
            return false;
        }
        if (index == path.length) {
            return equal(node, expected);
        }
        return matches(node == null ? null : node.get(path[index]), path, index + 1, expected);
    }

    private static boolean equal(JsonNode actual, JsonNode expected) {
        if (expected.has("$ne")) {
            return !equal(actual, expected.get("$ne"));
        }
        if (expected.isNull()) {
            return actual == null || actual.isNull();
        }
        if (actual != null && actual.isNumber() && expected.isNumber()) {
            return actual.decimalValue().compareTo(expected.decimalValue()) == 0;
        }
        return expected.equals(actual);
    }
}
