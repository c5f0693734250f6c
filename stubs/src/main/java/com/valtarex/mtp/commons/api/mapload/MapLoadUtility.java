// Stand-in for the host platform's API (not the host's own code): loads a service into a map.
package com.valtarex.mtp.commons.api.mapload;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public final class MapLoadUtility {

    private static final int PAGE_SIZE = 1000;

    private MapLoadUtility() {
    }

    /**
     * Puts every document of the service into the map, under the text of its keyField.
     */
    public static void loadResourceMap(DomainServiceFactory domainServiceFactory, Map<String, JsonNode> map,
            String serviceName, String keyField) {
        DomainService service = domainServiceFactory.get(serviceName);
        Page<JsonNode> page;
        int number = 0;
        do {
            page = service.getPage(new PageRequest(number++, PAGE_SIZE), new Filter());
            for (JsonNode document : page) {
                map.put(document.get(keyField).asText(), document);
            }
        } while (page.hasNext());
    }
}
