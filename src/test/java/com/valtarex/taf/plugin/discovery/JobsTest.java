/*
 * Exercises the discovery plug-in end to end inside a PluginHost, working only through domain
 * services, the start and stop actions and job commands, then asserting on the stored documents
 * that result. Before each test a host is started and one SNMP protocol configuration enabled for
 * discovery is stored; the tests expect the seeded classification tree, detection tasks and links
 * to be present. Work that outlives a call is observed by polling stored state with await, or is
 * held open by latch-gated command doubles on the job service, which every test releases in a
 * finally block. Small helpers build JSON from single-quoted text, wrap queries in Filters and
 * check refusals by error code and HTTP status.
 */
package com.valtarex.taf.plugin.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.host.PluginHost;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;

/**
 * One test a job of the plug-in, started with PluginHost from its own plugin.json and driven
 * through the services, actions and commands as the host drives it. Scans go to loopback only.
 */
public class JobsTest {

    /**
     * Shared by json() and the SNMP double; a configured ObjectMapper can be shared across
     * threads, which matters because the double runs on job threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Name of the interrogation command the discovery run starts per address; tests register
     * doubles under it so no real agent is contacted.
     */
    private static final String SNMP_COMMAND = "mtp-snmp.interrogateAgent";

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets its own host.
     */
    private PluginHost host = new PluginHost();

    @Before
    public void start() throws Exception {
        host.start();
        // Test 13 expects this configuration to become the target of the discovered object's
        // protocol link.
        create("protocolconfigurations", "{'protocolProgrammaticName':'snmp','enableDiscoveryUse':true}");
    }

    @After
    public void stop() {
        // Tests that restart the host leave the last started one running, and this stops it.
        host.stop();
    }

    // ---- 1. initialization ----

    @Test
    public void initializationSeedsTheTreeOnce() throws Exception {
        // Restarting on the same host shows a second start does not seed again: the counts below
        // match a single seeding.
        host.stop();
        host.start();
        assertEquals(3, all("assetclassifications").size());
        assertEquals(2, all("detectiontasks").size());
        assertEquals(2, all("assetclassificationrelationships").size());
        List<JsonNode> taskLinks = all("classificationdetectionrelationships");
        assertEquals(2, taskLinks.size());
        // Every seeded task link carries priority 1, which is why test 10 cannot add another link
        // at priority 1 under the top classification.
        taskLinks.forEach(link -> assertEquals(1, link.get("priority").asInt()));
        // The first stored link is expected to hang off the discoveryAssets classification.
        assertEquals(id("assetclassifications", "discoveryAssets"), taskLinks.get(0).get("sourceId").asText());
    }

    // ---- 2. start and stop ----

    @Test
    public void startReadsTheRegistryAndLoadsConstraintsAndStopClearsThem() throws Exception {
        // The host is stopped so the registry entries and the constraint exist before start reads
        // them.
        host.stop();
        // nmap's -sn skips port scanning and -n skips name resolution, which the missing hostNames
        // property at 93 checks.
        create("registry", "{'key':'discovery.nmap.request.parameters','entryValue':'-sn -n'}");
        // With this frequency an update made 20 ms after creation is published, unlike the quick
        // update in test 4 that is held back.
        create("registry", "{'key':'discovery.request.update.frequency','entryValue':1}");
        // The Java literal yields JSON text with doubled backslashes, which parses to the regex
        // 127\.0\.0\.2, so only that exact address matches.
        JsonNode constraint = create("discoveryconstraints", "{'addressConstraint':'127\\\\.0\\\\.0\\\\.2'}");
        host.start();

        JsonNode gated = create("discoveryrequests", range("127.0.0.1", "127.0.0.1"));
        Thread.sleep(20);
        service("discoveryrequests").patchUpdate(gated.get("_id").asText(), json("{'requestStatus':'Running'}"));
        // One message for the create and one for the Running update.
        assertEquals(2, published().size());

        JsonNode request = create("discoveryrequests", range("127.0.0.1", "127.0.0.3"));
        runDiscovery(request);
        assertEquals(addresses("127.0.0.1", "127.0.0.3"), discoveredAddresses());
        assertFalse(discovered("127.0.0.1").path("extraProperties").has("hostNames"));

        host.stop();
        service("discoveryconstraints").delete(byId(constraint));
        host.start();
        runDiscovery(request);
        assertEquals(addresses("127.0.0.1", "127.0.0.2", "127.0.0.3"), discoveredAddresses());
    }

    // ---- 3. request validation ----

    @Test
    public void requestsAreValidatedOnCreateAndUpdate() {
        // The one valid request is the baseline for the count checks at 107 and 122.
        JsonNode valid = create("discoveryrequests", range("127.0.0.1", "127.0.0.2"));
        assertEquals(1, all("discoveryrequests").size());

        String missing = "taf-plugin-discovery.error.discoveredobject.missingip";
        String both = "taf-plugin-discovery.error.discoveredobject.duplicateip";
        String ranges = "taf-plugin-discovery.error.discovery.invalidaddressrange";
        // No ipv4 or ipv6 block at all is reported as a missing IP.
        refused(() -> create("discoveryrequests", "{'name':'none'}"), HttpStatus.BAD_REQUEST, missing);
        refused(() -> create("discoveryrequests", "{'ipv4':{'cidr':'127.0.0.1/32'},'ipv6':{'cidr':'::1/128'}}"),
                HttpStatus.BAD_REQUEST, both);
        // An ipv4 block must hold exactly one of cidr or ipRange; empty, both, or a range without
        // an end all give the same range error.
        refused(() -> create("discoveryrequests", "{'ipv4':{}}"), HttpStatus.BAD_REQUEST, ranges);
        refused(() -> create("discoveryrequests",
                "{'ipv4':{'cidr':'127.0.0.1/32','ipRange':{'start':'127.0.0.1','end':'127.0.0.2'}}}"),
                HttpStatus.BAD_REQUEST, ranges);
        refused(() -> create("discoveryrequests", "{'ipv6':{'ipRange':{'start':'::1'}}}"), HttpStatus.BAD_REQUEST, ranges);
        // Update runs the same check as create: a full replace without addresses is refused.
        refused(() -> service("discoveryrequests").putUpdate(valid.get("_id").asText(), json("{'name':'none'}")),
                HttpStatus.BAD_REQUEST, missing);
        // The refused creates added no document.
        assertEquals(1, all("discoveryrequests").size());
    }

    // ---- 4. publishing, query and delete ----

    @Test
    public void requestChangesArePublishedThrottledQueriedAndDeleted() throws Exception {
        // The latch keeps the test.wait job running so it is still live when the request is
        // deleted.
        CountDownLatch release = new CountDownLatch(1);
        host.getJobService().registerCommand("test.wait", job -> {
            awaitQuietly(release);
            return null;
        });
        try {
            // Runs a real job so there is a job id to store as the request's lastJobId.
            host.getJobService().executeJobAsynchronously(json("{'commandProgrammaticName':'test.wait'}"));
            // The only job is the one just started.
            String jobId = all("jobs").get(0).get("_id").asText();

            JsonNode request = create("discoveryrequests", range("127.0.0.1", "127.0.0.2"));
            String id = request.get("_id").asText();
            // Creating a request publishes the stored document itself as the message.
            assertEquals(id, published().get(0).path("message").path("_id").asText());
            DomainService requests = service("discoveryrequests");
            requests.patchUpdate(id, json("{'requestStatus':'Running','lastJobId':'" + jobId
                    + "','lastExecutionStartTime':'2026-01-01T00:00:00.000Z'}"));
            // The immediate Running update is held back by the default publish frequency, so the
            // count stays at one.
            assertEquals(1, published().size());
            requests.patchUpdate(id, json("{'requestStatus':'Completed'}"));
            // The Completed update is published although it follows just as quickly.
            assertEquals(2, published().size());

            JsonNode queried = requests.getPage(new PageRequest(0, 10), new Filter()).getContent().get(0);
            // The paged query derives elapsedExecutionTime from the stored lastExecutionStartTime,
            // which lies in the past, so it must be positive.
            assertTrue(queried.path("progress").path("elapsedExecutionTime").asLong() > 0);
            assertEquals(1, all("discoverytopicshistory").size());

            // Deleting publishes a third message, removes the topic history and interrupts the job
            // named by lastJobId.
            requests.delete(byId(request));
            assertEquals(3, published().size());
            assertEquals(0, all("discoverytopicshistory").size());
            await(() -> "Interrupted".equals(service("jobs").getById(jobId, null).path("state").asText()));
        } finally {
            // Releasing in finally lets the blocked job thread end even when an assertion above
            // failed.
            release.countDown();
        }
    }

    // ---- 5. the start action ----

    @Test
    public void startActionDiscoversTheRangeAndUpdatesTheSameObjectsOnASecondRun() throws Exception {
        JsonNode request = create("discoveryrequests", range("127.0.0.1", "127.0.0.3"));

        JsonNode done = runDiscovery(request);
        assertEquals("Completed", done.get("requestStatus").asText());
        // Both counters equal the three addresses of the range once a run completes.
        assertEquals(3, done.path("progress").path("discoveredObjects").asInt());
        assertEquals(3, done.path("progress").path("completedObjects").asInt());
        assertEquals(addresses("127.0.0.1", "127.0.0.2", "127.0.0.3"), discoveredAddresses());
        // Each run is expected to raise exactly one event carrying the request id.
        await(() -> all("events").size() == 1);
        assertEquals(request.get("_id"), all("events").get(0).path("data").path("_id"));
        Set<String> ids = new TreeSet<>();
        all("discoveredobjects").forEach(object -> ids.add(object.get("_id").asText()));

        assertEquals("Completed", runDiscovery(request).get("requestStatus").asText());
        Set<String> idsAgain = new TreeSet<>();
        all("discoveredobjects").forEach(object -> idsAgain.add(object.get("_id").asText()));
        // A second run updates the same discovered objects, so the id sets match rather than
        // doubling.
        assertEquals(ids, idsAgain);
        await(() -> all("events").size() == 2);

        // Renaming the scanning task's first added property key to ipAddress must still let a run
        // complete.
        JsonNode scanning = find("detectiontasks", "{'detectionType':'AssetRetrieval'}").get(0);
        ((ObjectNode) scanning.get("addingProperties").get(0)).put("key", "ipAddress");
        service("detectiontasks").putUpdate(scanning.get("_id").asText(), scanning);
        assertEquals("Completed", runDiscovery(request).get("requestStatus").asText());
    }

    @Test
    public void startActionRefusesARunningRequest() {
        // The request is stored already Running; range returns an ObjectNode so the status can be
        // added.
        JsonNode running = create("discoveryrequests", range("127.0.0.1", "127.0.0.1").put("requestStatus", "Running"));
        refused(() -> host.executeAction("discoveryrequests", "start", running), HttpStatus.NOT_ACCEPTABLE,
                "taf-plugin-discovery.error.discovery.task.alreadyrunning");
        // A refused start creates no job.
        assertEquals(0, all("jobs").size());
    }

    @Test
    public void startActionFailsWhenNmapIsNotFound() throws Exception {
        host.stop();
        String key = "taf-plugin-discovery.nmap.linux.path";
        // The property points the nmap path at an empty temporary directory, so no nmap binary is
        // found there.
        System.setProperty(key, Files.createTempDirectory("no-nmap").toString() + "/");
        try {
            host.start();
        } finally {
            // Cleared right after start, so the path is taken at start and later tests see the
            // default.
            System.clearProperty(key);
        }
        JsonNode done = runDiscovery(create("discoveryrequests", range("127.0.0.1", "127.0.0.1")));
        assertEquals("Failed", done.get("requestStatus").asText());
        // The whole message is the assertion text, so a failure shows what the run reported.
        assertTrue(done.get("errorMessage").asText(), done.get("errorMessage").asText().contains("nmap"));
        assertEquals(0, all("discoveredobjects").size());
    }

    // ---- 6. the stop action ----

    @Test
    public void stopActionHaltsARunningDiscovery() throws Exception {
        CountDownLatch interrogating = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The double signals that discovery reached interrogation, then holds the job until
        // release.
        host.getJobService().registerCommand(SNMP_COMMAND, job -> {
            interrogating.countDown();
            awaitQuietly(release);
            return null;
        });
        try {
            JsonNode request = create("discoveryrequests", range("127.0.0.1", "127.0.0.1"));
            JsonNode running = host.executeAction("discoveryrequests", "start", request);
            // Stopping only after interrogation began makes the stop hit a running discovery.
            assertTrue(interrogating.await(30, TimeUnit.SECONDS));

            JsonNode stopped = host.executeAction("discoveryrequests", "stop", request);
            assertEquals("Stopped", stopped.get("requestStatus").asText());
            String jobId = running.get("lastJobId").asText();
            // The job recorded when the start action ran is the one expected to be interrupted.
            await(() -> "Interrupted".equals(service("jobs").getById(jobId, null).path("state").asText()));
            assertEquals("Stopped", byIdNow(request).get("requestStatus").asText());
            // A request that is already stopped cannot be stopped again.
            refused(() -> host.executeAction("discoveryrequests", "stop", request), HttpStatus.BAD_REQUEST,
                    "taf-plugin-discovery.error.discovery.task.notrunning");
        } finally {
            release.countDown();
        }
    }

    @Test
    public void stopActionStartsNoFurtherInterrogationJobs() throws Exception {
        for (int i = 0; i < 9; i++) {
            create("jobs", "{'active':true}"); // leaves one interrogation worker
        }
        // The double answers at once, so without the handler below each address would get its job
        // in turn.
        host.getJobService().registerCommand(SNMP_COMMAND, JobsTest::snmpAgentDouble);
        CountDownLatch secondJob = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger interrogations = new AtomicInteger();
        // The worker is held while it starts its second job, and the request is stopped then.
        service("jobs").setHandlers(Collections.singletonList((OnBeforeCreate) job -> {
            // The counter advances on every interrogation job create; only the second blocks,
            // leaving the single worker parked inside that create.
            if (SNMP_COMMAND.equals(job.path("commandProgrammaticName").asText()) && interrogations.incrementAndGet() == 2) {
                secondJob.countDown();
                awaitQuietly(release);
            }
            return job;
        }));
        try {
            JsonNode request = create("discoveryrequests", range("127.0.0.1", "127.0.0.3"));
            String jobId = host.executeAction("discoveryrequests", "start", request).get("lastJobId").asText();
            assertTrue(secondJob.await(30, TimeUnit.SECONDS));
            host.executeAction("discoveryrequests", "stop", request);
            // Release follows in finally, after the stop has been applied and the job interrupted.
            await(() -> "Interrupted".equals(service("jobs").getById(jobId, null).path("state").asText()));
        } finally {
            release.countDown();
        }
        Thread.sleep(500); // time for a third job, which a worker that went on would start
        // The range has three addresses; exactly two creates means the worker started no third job
        // after the stop.
        assertEquals(2, interrogations.get());
    }

    // ---- 7. the IP network discovery command ----

    @Test
    public void ipNetworkDiscoveryCommandScansRangesCidrsAndIpv6() throws Exception {
        // A start-end range yields both addresses.
        assertEquals(addresses("127.0.0.1", "127.0.0.2"), scan("{'ipv4':{'ipRange':{'start':'127.0.0.1','end':'127.0.0.2'}}}"));
        assertEquals(addresses("127.0.0.4", "127.0.0.5"), scan("{'ipv4':{'cidr':'127.0.0.4/31'}}"));
        assertEquals(addresses("::1"), scan("{'ipv6':{'cidr':'::1/128'}}"));
        // With both families given, only the ipv4 address is found.
        assertEquals(addresses("127.0.0.1"), scan("{'ipv4':{'cidr':'127.0.0.1/32'},'ipv6':{'cidr':'::1/128'}}"));
    }

    // ---- 8. discovery constraints ----

    @Test
    public void constraintsAreValidatedAndKeepMatchingAddressesOut() throws Exception {
        // The code is expected verbatim, placeholder included.
        String code = "Invalid regex pattern ... {}";
        refused(() -> create("discoveryconstraints", "{'addressConstraint':'127.0.0.(1'}"), HttpStatus.BAD_REQUEST, code);
        JsonNode constraint = create("discoveryconstraints", "{'addressConstraint':'127\\\\.0\\\\.0\\\\.1'}");
        // Patch runs the same regex check as create.
        refused(() -> service("discoveryconstraints").patchUpdate(constraint.get("_id").asText(),
                json("{'addressConstraint':'['}")), HttpStatus.BAD_REQUEST, code);

        runDiscovery(create("discoveryrequests", range("127.0.0.1", "127.0.0.2")));
        assertEquals(addresses("127.0.0.2"), discoveredAddresses());
    }

    // ---- 9. detection tasks ----

    @Test
    public void detectionTasksAreValidatedAndTheirLinksGoOnDelete() {
        String base = "'detectionType':'AssetInterrogation','commandProgrammaticName':'c',"
                + "'assigningClassificationProgrammaticName':'x'";
        String rule = "'detectionRules':[{'name':'r','programmaticName':'p','ruleType':'MatchRegex','enabled':true";
        // An AssetInterrogation task without configurationProgrammaticName is refused; every later
        // case adds one.
        refused(() -> create("detectiontasks", "{" + base + "}"), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.detection-task.configuration-programmatic-name.required-for-detection-type");
        String task = "{" + base + ",'configurationProgrammaticName':'snmp',";
        // Two added properties may not share a key, even with different values.
        refused(() -> create("detectiontasks", task + "'addingProperties':[{'key':'a','source':'Specified','value':1},"
                + "{'key':'a','source':'Specified','value':2}]}"), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.detection.adding-property.duplicate-key");
        refused(() -> create("detectiontasks", task + "'addingProperties':[{'key':'a','source':'Specified'}]}"),
                HttpStatus.BAD_REQUEST, "taf-plugin-discovery.detection.adding-property.source-specified.no-value");
        refused(() -> create("detectiontasks", task + "'addingProperties':[{'key':'a','source':'Provided'}]}"),
                HttpStatus.BAD_REQUEST, "taf-plugin-discovery.detection.adding-property.source-provided.no-programmatic-name");
        // A MatchRegex rule with a blank regex counts as missing one; an unbalanced group is
        // invalid.
        refused(() -> create("detectiontasks", task + rule + ",'regex':' '}]}"), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.regex-rule-missing-regex");
        refused(() -> create("detectiontasks", task + rule + ",'regex':'(a'}]}"), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.regex-rule-invalid-regex");
        // None of the refused tasks was stored; only the two seeded ones remain.
        assertEquals(2, all("detectiontasks").size());

        JsonNode scanning = find("detectiontasks", "{'detectionType':'AssetRetrieval'}").get(0);
        // Pointing the scanning task at snmpDiscoveredAssets is refused because that
        // classification has no compatible children.
        refused(() -> service("detectiontasks").patchUpdate(scanning.get("_id").asText(),
                json("{'assigningClassificationProgrammaticName':'snmpDiscoveredAssets'}")), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.detection-classification-relationship.no-compatible-children");

        service("detectiontasks").delete(byId(scanning));
        // Deleting a task removes every link that targets it, and the other seeded link stays.
        assertEquals(0, find("classificationdetectionrelationships", "{'targetId':'" + scanning.get("_id").asText() + "'}").size());
        assertEquals(1, all("classificationdetectionrelationships").size());
    }

    // ---- 10. classification-to-detection links ----

    @Test
    public void classificationToDetectionLinksAreValidated() {
        String top = id("assetclassifications", "discoveryAssets");
        String snmpTask = find("detectiontasks", "{'detectionType':'CommunicationProtocolIdentification'}")
                .get(0).get("_id").asText();
        String link = "{'sourceId':'" + top + "','targetId':'";
        // The top classification already has a link at priority 1 from seeding.
        refused(() -> create("classificationdetectionrelationships", link + snmpTask + "','priority':1}"),
                HttpStatus.BAD_REQUEST, "taf-plugin-discovery.detection-relationship.parent-with-given-priority-exists");
        // An unknown target task is reported as NOT_FOUND rather than BAD_REQUEST.
        refused(() -> create("classificationdetectionrelationships", link + "missing','priority':2}"),
                HttpStatus.NOT_FOUND, "taf-plugin-discovery.error.detection-task.not-found");
        // A free priority is not enough; the SNMP task is still refused for lack of compatible
        // children.
        refused(() -> create("classificationdetectionrelationships", link + snmpTask + "','priority':2}"),
                HttpStatus.BAD_REQUEST, "taf-plugin-discovery.error.detection-classification-relationship.no-compatible-children");
        assertEquals(2, all("classificationdetectionrelationships").size());

        String linkId = find("classificationdetectionrelationships", "{'sourceId':'" + top + "'}").get(0).get("_id").asText();
        // Patching the existing link to the priority it already holds is accepted, so the priority
        // check does not count the link against itself.
        service("classificationdetectionrelationships").patchUpdate(linkId, json("{'priority':1}"));
    }

    // ---- 11. classifications ----

    @Test
    public void classificationsInUseAreGuardedAndFreeOnesLoseTheirLinks() {
        String network = id("assetclassifications", "networkDiscoveredAssets");
        String snmp = id("assetclassifications", "snmpDiscoveredAssets");
        DomainService classifications = service("assetclassifications");
        // A classification that a detection task link uses cannot be deleted.
        refused(() -> classifications.delete(byId(network)), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.classification-detection-relationship.existing.relationship.found");
        refused(() -> classifications.delete(byId(snmp)), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.parent-classification-detection-relationship.existing.relationship.found");
        // Renaming is refused because a detection task refers to the old programmatic name.
        refused(() -> classifications.patchUpdate(snmp, json("{'programmaticName':'renamed'}")), HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.detection-task-mapped-with-old-name");
        // Removing the parent link of snmpDiscoveredAssets is refused for the same reason as
        // deleting the classification itself.
        refused(() -> service("assetclassificationrelationships").delete(filter("{'targetId':'" + snmp + "'}")),
                HttpStatus.BAD_REQUEST,
                "taf-plugin-discovery.error.parent-classification-detection-relationship.existing.relationship.found");
        assertEquals(3, all("assetclassifications").size());
        assertEquals(2, all("assetclassificationrelationships").size());

        String free = create("assetclassifications", "{'name':'Free','programmaticName':'free'}").get("_id").asText();
        create("assetclassificationrelationships", "{'sourceId':'" + snmp + "','targetId':'" + free + "'}");
        // A classification nothing depends on can be deleted, and its parent link goes with it, as
        // the count back at two shows.
        classifications.delete(byId(free));
        assertEquals(2, all("assetclassificationrelationships").size());
        assertEquals(3, all("assetclassifications").size());
    }

    // ---- 12. discovered objects ----

    @Test
    public void deletingADiscoveredObjectRemovesItsProtocolConfigurationLinks() {
        String object = create("discoveredobjects", "{'identification':{'address':'127.0.0.1'}}").get("_id").asText();
        String other = create("discoveredobjects", "{'identification':{'address':'127.0.0.2'}}").get("_id").asText();
        // c1 is only an id; the test checks which links survive, not what they point to.
        create("discoveryprotocoltrelationships", "{'sourceId':'" + object + "','targetId':'c1'}");
        create("discoveryprotocoltrelationships", "{'sourceId':'" + other + "','targetId':'c1'}");
        // Only links whose source is the deleted object are removed.
        service("discoveredobjects").delete(byId(object));
        List<JsonNode> links = all("discoveryprotocoltrelationships");
        assertEquals(1, links.size());
        assertEquals(other, links.get(0).get("sourceId").asText());
    }

    // ---- 13. protocol identification and asset interrogation ----

    @Test
    public void snmpIdentificationAndAssetInterrogationClassifyTheAsset() throws Exception {
        String configuration = all("protocolconfigurations").get(0).get("_id").asText();
        host.getJobService().registerCommand(SNMP_COMMAND, JobsTest::snmpAgentDouble);
        String snmp = id("assetclassifications", "snmpDiscoveredAssets");
        // linux is added under snmpDiscoveredAssets so the interrogation task can assign it as a
        // child.
        String linux = create("assetclassifications", "{'name':'Linux','programmaticName':'linux'}").get("_id").asText();
        create("assetclassificationrelationships", "{'sourceId':'" + snmp + "','targetId':'" + linux + "'}");
        // The first and third rule registries start with the prefix the double answers and the
        // second does not, so RegistryExists, RegistryDoesNotExist and the regex 'value of .*' all
        // pass.
        JsonNode task = create("detectiontasks", "{'detectionType':'AssetInterrogation','commandProgrammaticName':'"
                + SNMP_COMMAND + "','configurationProgrammaticName':'snmp','assigningClassificationProgrammaticName':'linux',"
                + "'detectionRules':[{'name':'d','programmaticName':'sysDescr','registry':'1.3.6.1.2.1.1.1.0',"
                + "'ruleType':'RegistryExists','enabled':true},{'name':'e','programmaticName':'enterprise',"
                + "'registry':'1.3.6.1.4.1.1','ruleType':'RegistryDoesNotExist','enabled':true},{'name':'n',"
                + "'programmaticName':'sysName','registry':'1.3.6.1.2.1.1.5.0','ruleType':'MatchRegex','regex':'value of .*',"
                + "'enabled':true}]}");
        // Linking the task under snmpDiscoveredAssets makes identified SNMP assets go through it.
        create("classificationdetectionrelationships", "{'sourceId':'" + snmp + "','targetId':'"
                + task.get("_id").asText() + "','priority':1}");
        JsonNode request = create("discoveryrequests", range("127.0.0.1", "127.0.0.1"));

        JsonNode done = runDiscovery(request);
        JsonNode asset = discovered("127.0.0.1");
        assertEquals("linux", asset.get("assetClassificationProgrammaticName").asText());
        assertTrue(asset.get("monitorable").asBoolean());
        assertEquals("Ready To Monitor", asset.get("monitoredState").asText());
        // The passing rule's programmaticName becomes the extra property key holding the agent's
        // answer.
        assertEquals("value of 1.3.6.1.2.1.1.1.0", asset.path("extraProperties").path("sysDescr").asText());
        assertFalse(asset.has("errors"));
        assertEquals(1, done.path("progress").path("monitorableObjects").asInt());
        assertEquals(1, done.path("progress").path("interrogatedObjects").asInt());
        List<JsonNode> links = all("discoveryprotocoltrelationships");
        assertEquals(1, links.size());
        // The single protocol link targets the configuration stored in start().
        assertEquals(configuration, links.get(0).get("targetId").asText());

        ((ObjectNode) task.get("detectionRules").get(2)).put("regex", "other.*");
        service("detectiontasks").putUpdate(task.get("_id").asText(), task);
        runDiscovery(request);
        JsonNode failed = discovered("127.0.0.1");
        // A failed rule is recorded as an error on the object instead of failing the run.
        assertEquals("taf-plugin-discovery.error.detection-asset-interrogation.rule-matching-false",
                failed.path("errors").path(0).path("mtpError").asText());
        // The rerun still updates the one object rather than adding another.
        assertEquals(1, all("discoveredobjects").size());

        ((ObjectNode) task).remove("detectionRules");
        service("detectiontasks").putUpdate(task.get("_id").asText(), task);
        runDiscovery(request);
        assertEquals("linux", discovered("127.0.0.1").get("assetClassificationProgrammaticName").asText());
    }

    /**
     * Test double for the host's SNMP interrogation command: the agent answers with the first
     * protocol configuration it was offered, and every registry under the system group has a value.
     */
    private static ObjectNode snmpAgentDouble(JsonNode job) {
        JsonNode parameters = job.get("parameterData");
        // Copied so adding the configuration below leaves the job's own parameters untouched.
        ObjectNode agent = parameters.get("agent").deepCopy();
        // An agent that already names a configuration keeps it; otherwise it takes the first one
        // offered.
        if (!agent.has("protocolConfiguration")) {
            agent.set("protocolConfiguration", parameters.get("configurations").get(0));
        }
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("agent", agent);
        ArrayNode data = answer.putArray("data");
        for (JsonNode property : parameters.path("data")) {
            String registry = property.get("address").asText();
            // Every requested property is echoed with its alias; only registries under the prefix
            // get a value, which is what lets the RegistryDoesNotExist rule pass.
            ObjectNode value = data.addObject().put("alias", property.get("alias").asText());
            if (registry.startsWith("1.3.6.1.2.1.1.")) {
                value.put("value", "value of " + registry);
            }
        }
        return answer;
    }

    // ---- helpers ----

    private Set<String> scan(String parameterData) throws Exception {
        // Runs the discovery command directly as a job, bypassing requests and the start action.
        ObjectNode job = json("{'commandProgrammaticName':'taf-plugin-discovery.performIPNetworkDiscovery'}");
        job.set("parameterData", json(parameterData));
        // The future is waited on for at most 30 seconds; the job's full document is the failure
        // message at 464.
        JsonNode done = host.getJobService().executeJobAsynchronously(job).get(30, TimeUnit.SECONDS);
        assertEquals(done.toString(), "Completed", done.get("state").asText());
        Set<String> found = new TreeSet<>();
        // Addresses are read from the first result's returned assets, so a job with no results
        // yields an empty set.
        done.at("/results/0/outcome/returnedData/assets")
                .forEach(asset -> found.add(asset.at("/extraProperties/address").asText()));
        return found;
    }

    /**
     * Precondition: the request is not Running, otherwise the start action is refused.
     */
    private JsonNode runDiscovery(JsonNode request) throws Exception {
        host.executeAction("discoveryrequests", "start", request);
        // Polls until the status leaves Running, so Completed, Failed and Stopped all end the
        // wait.
        await(() -> !"Running".equals(byIdNow(request).path("requestStatus").asText()));
        // Reads the request again so the caller sees the final status and progress.
        return byIdNow(request);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 30 seconds; the condition is tested before the deadline, so it may still
        // pass on the last poll.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // Returns after 30 seconds even if never released, so a stuck double cannot hold a job
            // thread forever.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the job service can still see an interruption from
            // stop or delete.
            Thread.currentThread().interrupt();
        }
    }

    private static void refused(Runnable call, HttpStatus status, String code) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // succeeds fails the test.
            fail("not refused: " + code);
        } catch (MtpRuntimeException e) {
            // The error code is compared before the status, so a wrong code is reported first.
            assertEquals(code, e.getProgrammaticErrorCode());
            assertEquals(status, e.getStatus());
        }
    }

    private static Set<String> addresses(String... addresses) {
        // Sets make the address comparisons ignore order and duplicates.
        return new TreeSet<>(Arrays.asList(addresses));
    }

    private Set<String> discoveredAddresses() {
        Set<String> found = new TreeSet<>();
        all("discoveredobjects").forEach(object -> found.add(object.at("/identification/address").asText()));
        return found;
    }

    private JsonNode discovered(String address) {
        // Matches on the dotted field path; a missing address throws IndexOutOfBoundsException
        // instead of returning null.
        return find("discoveredobjects", "{'identification.address':'" + address + "'}").get(0);
    }

    private List<JsonNode> published() {
        // Published messages are read back from the DiscoveryRequestTopic service.
        return all("DiscoveryRequestTopic");
    }

    private String id(String service, String programmaticName) {
        return find(service, "{'programmaticName':'" + programmaticName + "'}").get(0).get("_id").asText();
    }

    private JsonNode byIdNow(JsonNode document) {
        // Always reads discoveryrequests, whatever document is passed in.
        return service("discoveryrequests").getById(document.get("_id").asText(), null);
    }

    private DomainService service(String name) {
        return host.getDomainServiceFactory().get(name);
    }

    private JsonNode create(String service, String document) {
        return create(service, json(document));
    }

    private JsonNode create(String service, JsonNode document) {
        return service(service).create(document);
    }

    private List<JsonNode> all(String service) {
        return find(service, "{}");
    }

    private List<JsonNode> find(String service, String query) {
        // Only the first 1000 documents are returned, which is ample for these tests; the page is
        // copied into a new list.
        return new ArrayList<>(service(service).getPage(new PageRequest(0, 1000), filter(query)).getContent());
    }

    private static Filter byId(JsonNode document) {
        return byId(document.get("_id").asText());
    }

    private static Filter byId(String id) {
        return filter("{'_id':'" + id + "'}");
    }

    private static Filter filter(String query) {
        Filter filter = new Filter();
        // Parsing and rewriting turns the single-quoted query into valid JSON text.
        filter.setQuery(json(query).toString());
        return filter;
    }

    private static ObjectNode range(String start, String end) {
        // Returns an ObjectNode so callers can add fields before creating.
        return json("{'name':'test','ipv4':{'ipRange':{'start':'" + start + "','end':'" + end + "'}}}");
    }

    private static ObjectNode json(String text) {
        try {
            // Every single quote becomes a double quote, so values cannot contain apostrophes;
            // text that is not a JSON object fails the cast.
            return (ObjectNode) MAPPER.readTree(text.replace('\'', '"'));
        } catch (IOException e) {
            // The text is the exception message, so a bad literal is easy to find.
            throw new IllegalArgumentException(text, e);
        }
    }
}
