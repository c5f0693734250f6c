// Stand-in for the host platform (not the host's own code): loads the plug-in the way the host
// does, from the plug-in's own plugin.json, and connects it to the stand-in services.
package com.valtarex.mtp.host;

import com.valtarex.mtp.core.generic.handlers.OnExecuteAction;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.handlers.OnPluginStart;
import com.valtarex.mtp.core.generic.handlers.OnPluginStop;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The store, jobs, locks and caches outlive a stop, so a plug-in started again finds its data.
 */
public class PluginHost {

    private final DomainServiceFactory domainServiceFactory = new DomainServiceFactory();
    private final JobService jobService = new JobService(domainServiceFactory);
    private final DistributedLockService distributedLockService = new DistributedLockService();
    private final ConcurrentMapCacheManager cacheManager = new ConcurrentMapCacheManager();
    private JsonNode plugin;
    private GenericApplicationContext hostContext;
    private AnnotationConfigApplicationContext pluginContext;

    public void start() throws IOException, ClassNotFoundException {
        plugin = JsonLoader.fromResource("/plugin.json");

        hostContext = new GenericApplicationContext();
        ConfigurableListableBeanFactory hostBeans = hostContext.getBeanFactory();
        hostBeans.registerSingleton("domainServiceFactory", domainServiceFactory);
        hostBeans.registerSingleton("jobService", jobService);
        hostBeans.registerSingleton("distributedLockService", distributedLockService);
        hostBeans.registerSingleton("cacheManager", cacheManager);
        hostContext.refresh();

        pluginContext = new AnnotationConfigApplicationContext();
        pluginContext.setParent(hostContext);
        pluginContext.register(Class.forName(plugin.get("configuration").asText()));
        pluginContext.refresh();

        plugin.get("services").fields().forEachRemaining(
                service -> domainServiceFactory.get(service.getKey()).setHandlers(beans(service.getValue())));
        plugin.get("commands").fields().forEachRemaining(
                command -> jobService.registerCommand(command.getKey(),
                        pluginContext.getBean(command.getValue().asText(), OnExecuteCommand.class)));

        for (Object handler : beans(plugin.get("initialization"))) {
            ((OnPluginInitialization) handler).onPluginInitialization(plugin);
        }
        for (Object handler : beans(plugin.get("start"))) {
            ((OnPluginStart) handler).onPluginStart(plugin);
        }
    }

    public DomainServiceFactory getDomainServiceFactory() {
        return domainServiceFactory;
    }

    public JobService getJobService() {
        return jobService;
    }

    /**
     * Runs the plug-in's action on the document, as the host's action endpoint does.
     */
    public JsonNode executeAction(String service, String action, JsonNode document) {
        String bean = plugin.path("actions").path(service).path(action).asText();
        return pluginContext.getBean(bean, OnExecuteAction.class).onExecuteAction(document);
    }

    public void stop() {
        for (Object handler : beans(plugin.get("stop"))) {
            ((OnPluginStop) handler).onPluginStop(plugin);
        }
        plugin.get("services").fieldNames().forEachRemaining(
                service -> domainServiceFactory.get(service).setHandlers(Collections.emptyList()));
        pluginContext.close();
        hostContext.close();
    }

    private List<Object> beans(JsonNode names) {
        List<Object> beans = new ArrayList<>();
        names.forEach(name -> beans.add(pluginContext.getBean(name.asText())));
        return beans;
    }
}
