/*
 * Tests DiscoveryRequestProgress built by a Spring context with a DomainServiceFactory and a
 * JobService registered as singletons. Each test stores job job-1, whose parameters name discovery
 * request req-1, then feeds object results and stage names to the bean and reads back the job's
 * progress indicator and the request's progress counts.
 */
package com.valtarex.taf.plugin.discovery.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DiscoveryRequestProgressTest {

    private final DomainServiceFactory services = new DomainServiceFactory();
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private DiscoveryRequestProgress progress;

    private static ObjectNode json(String text) throws IOException {
        return (ObjectNode) new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    @Before
    public void setUp() throws IOException {
        // Registered before refresh so the bean can be wired with these instances.
        context.getBeanFactory().registerSingleton("domainServiceFactory", services);
        context.getBeanFactory().registerSingleton("jobService", new JobService(services));
        context.register(DiscoveryRequestProgress.class);
        context.refresh();
        // The job's parameterData links it to req-1, the request whose progress is written.
        JsonNode job = services.get("jobs").create(json("{'_id':'job-1','parameterData':{'discoveryRequestId':'req-1'}}"));
        services.get("discoveryrequests").create(json("{'_id':'req-1'}"));
        // The job is handed to the bean as a creation argument.
        progress = context.getBean(DiscoveryRequestProgress.class, job);
    }

    @After
    public void tearDown() {
        context.close();
    }

    private int jobPercent() {
        return services.get("jobs").getById("job-1", null).path("progress").path("indicator").asInt();
    }

    private JsonNode requestProgress() {
        return services.get("discoveryrequests").getById("req-1", null).path("progress");
    }

    /**
     * Builds the expected request progress; the stage text carries a fixed prefix before the stage
     * name.
     */
    private static String counts(int discovered, int completed, int monitorable, int interrogated, String stage) {
        return "{'discoveredObjects':" + discovered + ",'completedObjects':" + completed + ",'monitorableObjects':"
                + monitorable + ",'interrogatedObjects':" + interrogated + ",'currentStage':'In classification stage "
                + stage + "'}";
    }

    @Test
    public void nothingFoundIsOnePercentUntilABlankClassificationFinishesIt() throws IOException {
        progress.updateProgress("snmpDiscoveredAssets");
        // With nothing discovered, a named stage still reports 1 percent.
        assertEquals(1, jobPercent());
        assertEquals(json(counts(0, 0, 0, 0, "snmpDiscoveredAssets")), requestProgress());

        // A blank stage name finishes the run: 100 percent and stage "finished".
        progress.updateProgress(" ");
        assertEquals(100, jobPercent());
        assertEquals(json(counts(0, 0, 0, 0, "finished")), requestProgress());
    }

    @Test
    public void objectsAreCountedOncePerIdAndFinishingCompletesAllDiscovered() throws IOException {
        progress.updateDiscoverdObjectResults(json("{'_id':'a','monitorable':true}"), true);
        // Reporting a again leaves the counts unchanged; each id counts once.
        progress.updateDiscoverdObjectResults(json("{'_id':'a','monitorable':true}"), false);
        progress.updateDiscoverdObjectResults(json("{'_id':'b','protocolConfigurations':[{}]}"), false);
        progress.updateDiscoverdObjectResults(json("{'_id':'c','protocolConfigurations':[]}"), false);
        // A result without _id is ignored, even when monitorable.
        progress.updateDiscoverdObjectResults(json("{'monitorable':true}"), true);

        progress.updateProgress("snmpDiscoveredAssets");
        // One completed of three discovered gives 1 × 100 / 3 = 33 by integer division.
        assertEquals(33, jobPercent());
        assertEquals(json(counts(3, 1, 1, 1, "snmpDiscoveredAssets")), requestProgress());
        // c counts as discovered although its protocolConfigurations is empty.
        assertTrue(progress.isDiscovered(json("{'_id':'c'}")));
        assertFalse(progress.isDiscovered(json("{'_id':'d'}")));

        // FINISHED in upper case also finishes; completed is set to the three discovered while
        // monitorable and interrogated stay at one.
        progress.updateProgress("FINISHED");
        assertEquals(100, jobPercent());
        assertEquals(json(counts(3, 3, 1, 1, "finished")), requestProgress());
    }
}
