// Stand-in for the host platform's API (not the host's own code): the named domain services.
package com.valtarex.mtp.core.generic.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainServiceFactory {

    private final Map<String, DomainService> services = new ConcurrentHashMap<>();

    /**
     * The service of that name, made on first use.
     */
    public DomainService get(String name) {
        return services.computeIfAbsent(name, DomainService::new);
    }
}
