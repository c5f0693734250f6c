/*
 * Spreads one detection job per asset across a limited number of workers. execute copies the
 * assets into a concurrent queue and has the subclass prepare the shared configuration once. It
 * then sizes the worker count from a configured share of the job threads minus the jobs already
 * active, and starts that many workers on the discovery executor. Each worker keeps polling the
 * queue, starting an asynchronous job for each asset, blocking on it and handing the result to the
 * subclass's processJobResults. The workers share the asset map, the detected and failed lists and
 * the active job list, the latter three guarded by the instance lock, plus a volatile cancellation
 * flag.
 */
package com.valtarex.taf.plugin.discovery.service.detection;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public abstract class InterrogationTask extends AbstractDetectionTask {
	/**
	 * Percentage of the job thread count this task may use; after injection it is clamped to the
	 * range 10 to 50.
	 */
	@Value("${taf-plugin-discovery.max-percent-resource-usage:30}")
    private int percentMaxResources;

	@Value("${taf.job.lowPriorityExecThreads:32}")
    private int maxExecutorPoolSize;

	@Autowired
    private DomainServiceFactory domainServiceFactory;

	@Autowired
	@Qualifier("discoveryCFPool")
	private Executor discoveryExecutor;

	/**
	 * Maps each queued asset's _id to the asset node, so getAssetFromJob returns that node rather
	 * than the agent copy echoed in the job parameters.
	 */
	private Map<String, JsonNode> assetMap;

	private ArrayNode detectedAssets = JsonNodeFactory.instance.arrayNode();

	private ArrayNode failedAssets = JsonNodeFactory.instance.arrayNode();

	/**
	 * A LinkedList is not thread-safe, so it is only read or changed inside synchronized methods.
	 */
	private List<CompletableFuture<JsonNode>> activeJobs;

	/**
	 * Volatile so that workers see a cancellation set by the waiting thread without taking the
	 * lock.
	 */
	private volatile boolean cancelled;

	private static final String ACTIVE_JOBS_FILTER = "{\"active\":true}";

	private static final Logger LOGGER = LoggerFactory.getLogger(InterrogationTask.class);

	protected InterrogationTask(JsonNode detectionTaskNode, String jobId) {
		super(detectionTaskNode, jobId);
		this.assetMap = new ConcurrentHashMap<>();
		this.activeJobs = new LinkedList<CompletableFuture<JsonNode>>();
	}

	@PostConstruct
	public void validatePercentUsageValue() {
		// For example, 80 becomes 50 and 5 becomes 10.
		if (this.percentMaxResources > 50) {
			this.percentMaxResources = 50;
		} else if (this.percentMaxResources < 10) {
			this.percentMaxResources = 10;
		}
	}

	@Override
	public ObjectNode execute(final JsonNode detectionConfiguration) {
		LOGGER.debug("Starting communication identification task with payload {}", detectionConfiguration);
		ObjectNode resultingNode = JsonNodeFactory.instance.objectNode();
		// withArray creates an empty "assets" array on the caller's node when the key is missing,
		// so a request without assets starts no jobs.
		ArrayNode assets = detectionConfiguration.withArray("assets").deepCopy();
		ObjectNode configurationData = prepareConfigurationData((ObjectNode) detectionConfiguration);
		List<CompletableFuture<Void>> futures = new ArrayList<>();

		// A single queue is shared by all workers, so each poll hands an asset to exactly one of
		// them.
		Queue<JsonNode> assetPool = new ConcurrentLinkedQueue<>();
		assets.forEach(assetPool::add);

		int bucketCount = generateBucketCount(assetPool);
		LOGGER.debug("Detection task split into {} threads for execution.", bucketCount);

		for (int i = 0; i < bucketCount; i++) {
			// Each worker drains the shared queue until it is empty, so bucketCount limits how
			// many jobs run at once rather than splitting the assets into fixed groups.
			futures.add(CompletableFuture.runAsync(() -> executeBucketWork(assetPool, configurationData), discoveryExecutor));
		}

		waitForTotalCompletion(futures, resultingNode);

		//take synchronized copies of the collected assets
		resultingNode.set("assets", getDetectedAssetsDeepCopy());
		resultingNode.set("failedAssets", getFailedAssetsDeepCopy());

		return resultingNode;
	}

	public ObjectNode getAssetFromJob(final JsonNode jobPayoff) {
		ObjectNode agentFromPayload = (ObjectNode) jobPayoff.get("parameterData").get("agent");
		// A missing _id yields an empty string, which is still looked up in the map.
		String id = agentFromPayload.path("_id").asText();
		if (id != null && assetMap.get(id) != null) {
			return (ObjectNode) assetMap.get(id);
		}

		return agentFromPayload;
	}

	private void waitForTotalCompletion(List<CompletableFuture<Void>> futures, ObjectNode resultingNode) {
		try {
			// Any worker failure or interruption cancels the jobs still running, stops the workers
			// from starting more and marks the result interrupted; assets collected so far are
			// still returned.
			CompletableFuture<Void> parentFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
			parentFuture.get();
			resultingNode.set("interrupted", BooleanNode.FALSE);
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			LOGGER.info("Request Interrupted", e);
			cancelled = true;
			// A copy of the list is iterated; a job registered after the copy was taken is
			// cancelled by addActiveJob, because cancelled is already set.
			for (CompletableFuture<JsonNode> task : getActiveJobs()) {
				if (!task.isDone()) {
					task.cancel(true);
				}
			}
			resultingNode.set("interrupted", BooleanNode.TRUE);
		}
	}

	private synchronized List<CompletableFuture<JsonNode>> getActiveJobs() {
		return new ArrayList<>(activeJobs);
	}

	private synchronized void addActiveJob(CompletableFuture<JsonNode> activeJob) {
		if (cancelled) {
			// A job started after cancellation is cancelled immediately but still stored, so the
			// worker's join on it ends with a CancellationException.
			activeJob.cancel(true);
		}
		activeJobs.add(activeJob);
	}

	private synchronized ArrayNode getDetectedAssetsDeepCopy() {
		return detectedAssets.deepCopy();
	}
	
	private synchronized ArrayNode getFailedAssetsDeepCopy() {
		return failedAssets.deepCopy();
	}

	synchronized void addDetectedAsset(ObjectNode node) {
		detectedAssets.add(node);
	}
	
	synchronized void addFailedAsset(ObjectNode node) {
		failedAssets.add(node);
	}

	int generateBucketCount(final Queue<JsonNode> assets) {
		DomainService jobs = domainServiceFactory.get("jobs");

		Filter filter = new Filter();
		filter.setQuery(ACTIVE_JOBS_FILTER);
		// A page size of 1 is requested only to read the total count of active jobs.
		Page<JsonNode> page = jobs.getPage(new PageRequest(0, 1), filter);

		LOGGER.debug("Active running jobs: {}", page.getTotalElements());

		double multiplier = percentMaxResources / 100d;

		// For example, 32 threads at 30% allows 9.6; with 4 active jobs this is 5.6, cast to 5,
		// and with only 3 assets the result is 3. With 12 active jobs it is -2, so the task falls
		// back to a single worker.
		int result = (int) (maxExecutorPoolSize * multiplier - page.getTotalElements());

		if (result >= assets.size()) {
			return assets.size();
		} else if (result <= 0) {
			LOGGER.warn(
					"Available resources for deployment is low as too many active jobs may be running.  Will only be running one job at a time due to resource constraints.");
			return 1;
		} else {
			return result;
		}

	}

	private void executeBucketWork(final Queue<JsonNode> assetPool, final JsonNode configurationData) {
		JsonNode asset;
		// The flag is checked before each poll, so after an interruption no worker starts a new
		// job.
		while (!cancelled && (asset = assetPool.poll()) != null) {
			// The asset is registered before its job starts, so processJobResults can find it
			// through getAssetFromJob.
			assetMap.put(asset.path("_id").asText(), asset);
			JsonNode configurationDataByAsset = buildConfigurationDataByAsset(configurationData, asset);
			ObjectNode detectionJob = buildJob(configurationDataByAsset, "async");
			CompletableFuture<JsonNode> future = jobService.executeJobAsynchronously(detectionJob);
			// Registered before join so an interruption can cancel it, even one that came while it
			// was being started.
			addActiveJob(future);
			// join blocks this pool thread; a failed or cancelled job throws here, which ends this
			// worker's loop and completes its future exceptionally.
			JsonNode detectionJobPayoff = future.join();
			processJobResults(detectionJobPayoff);
		}
	}

	/**
	 * Subclass hooks: prepareConfigurationData runs once before any worker starts, and the other
	 * two run on worker threads for each asset, so their implementations must tolerate concurrent
	 * calls.
	 */
	abstract JsonNode processJobResults(JsonNode jobPayoff);

	abstract ObjectNode prepareConfigurationData(final ObjectNode configurationData);

	abstract JsonNode buildConfigurationDataByAsset(final JsonNode configurationData, final JsonNode asset);
}
