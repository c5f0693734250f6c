package com.valtarex.taf.plugin.discovery.service;

import com.valtarex.mtp.commons.api.mapload.MapLoadUtility;
import com.valtarex.mtp.commons.json.MatchingPair;
import com.valtarex.mtp.commons.json.MatchingUtility;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnPluginStart;
import com.valtarex.mtp.core.generic.handlers.OnPluginStop;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Keeps a local cache of discovery constraints, keyed by "_id", in step with their persisted
 * create, update and delete events.
 */
public class DiscoveryConstraintsManager implements
  OnAfterCreate, OnAfterUpdate, OnAfterDelete, OnPluginStart,
  OnPluginStop {

    // List of discovery constraint matching pair properties
    private static final List<MatchingPair> MATCHING_PAIRS = new ArrayList<>();

    // Local discovery constraint cache
    private static final String DISCOVERY_CONSTRAINTS_MAP = "discoveryConstraints";
    private Cache cache;

    /**
     * tryLock gives up after 1 ms, so an instance that loses the race skips loading instead of
     * blocking plugin start.
     */
    private final static long LOCK_WAIT = 1; // 1 ms, no need to wait for the lock

    private static final Logger LOGGER = LoggerFactory
      .getLogger(DiscoveryConstraintsManager.class);

    // Initialize matching pairs list
    static {
        // Links the property names "address" and "addressConstraint" for constraint matching.
        MATCHING_PAIRS.add(new MatchingPair("address", "addressConstraint"));
    }

    @Autowired
    CacheManager cacheManager;

    @Autowired
    DistributedLockService distributedLockService;

    @Autowired
    DomainServiceFactory factory;

    @PostConstruct
    public void initialize() {
        // Every handler below uses this cache, so this must run before any event arrives.
        cache = cacheManager.getCache(DISCOVERY_CONSTRAINTS_MAP);

    }

    /**
     * Just add the discovery constraint to cache for matching if persisted data gets created
     * @param constraint The created data instance
     * @return The created constraint
     */
    @Override
    public JsonNode onAfterCreate(JsonNode constraint) {
        // Add the created constraint to cache
        cache.put(constraint.get("_id").asText(), constraint);
        // Return created constraint to continue chain
        return constraint;
    }

    /**
     * Just update the cached discovery constraint for matching if persisted data gets updated
     * @param constraint The updated data instance
     * @return The updated constraint
     */
    @Override
    public JsonNode onAfterUpdate(JsonNode constraint){
        // Put the updated constraint in cache
        cache.put(constraint.get("_id").asText(), constraint);
        // Return updated constraint to continue chain
        return constraint;
    }

    /**
     * Just remove the discovery constraint from cache for matching if persisted data gets deleted
     * @param constraint The deleted data instance
     * @return The deleted data instance
     */
    @Override
    public JsonNode onAfterDelete(JsonNode constraint) {
        // Remove constraint from cache
        cache.evict(constraint.get("_id").asText());
        // Return constraint to continue chain operations
        return constraint;
    }

    /**
     * Clear the map of cached constraints when plugin stops.
     * @param plugin The plugin whose stop event has been triggered
     * @return The plugin object itself (chaining)
     */
    @Override
    public JsonNode onPluginStop(JsonNode plugin) {
        // This removes every entry, so matching finds nothing until onPluginStart loads the
        // constraints again.
        cache.clear();
        return plugin;
    }

    /**
     * Filter out discovery constraints matching assets from the provided discovery assets.
     * @param assets The discovered assets to apply discovery constraints
     * @return The assets array with the constraint matching assets removed
     */
    public ArrayNode filterAssetsBasedOnConstraints(ArrayNode assets) {
        // So that we don't modify the original assets array, lets create a new one
        ArrayNode filteredAssets = JsonNodeFactory.instance.arrayNode();
        // Process "New" discovered assets one by one
        for (JsonNode asset: assets) {
            // Is the discovered asset not matching with any of the constraints? If so, copy to filteredAsset
            boolean isMatch = MatchingUtility.isMatchingValueFoundInConstraints(MATCHING_PAIRS, asset,
              (Map<String, JsonNode>) this.cache.getNativeCache());
            // An asset that matches any cached constraint is dropped. An empty input gives an
            // empty result, and the input array is left unchanged.
            if(!isMatch) {
                filteredAssets.add(asset);
            }
        }
        return filteredAssets;
    }

    /**
     * Loads all persisted "discoveryconstraints" into the cache, keyed by "_id". Only the instance
     * holding the lock loads.
     */
    @Override
    public JsonNode onPluginStart(JsonNode plugin) {
        // Acquire lock to make sure if we have multiple instances running, only one of them will load constraint map
        boolean lockAcquired = distributedLockService.tryLock(DISCOVERY_CONSTRAINTS_MAP, LOCK_WAIT, TimeUnit.MILLISECONDS);
        if (lockAcquired) {
            try {
                // This casts the native cache to a Map of id to constraint, so it relies on a
                // cache implementation whose native cache is such a Map.
                MapLoadUtility.loadResourceMap(factory,
                  (Map<String, JsonNode>) cache.getNativeCache(),
                  "discoveryconstraints", "_id");
            } finally {
                // The lock is released even if loading throws, so later starts can still try.
                distributedLockService.unlock(DISCOVERY_CONSTRAINTS_MAP);
            }
        } else {
            LOGGER.info("Attempt to acquire lock failed.  Plugin may already be initialized.");
        }
        return plugin;
    }
}
