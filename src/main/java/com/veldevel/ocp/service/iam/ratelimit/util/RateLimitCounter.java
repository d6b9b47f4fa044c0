/*
 * Keeps rate-limit counters per policy key, of whatever AbstractCounterEntry kind each policy's
 * convertToCounterEntry builds. acquire charges every counter under a key. refresh(Map) removes
 * keys the new map lacks, rebuilds the list for kept keys and adds fresh counters for new keys. A
 * rebuilt list keeps each cached counter that equals a fresh one, so its running window survives a
 * reload.
 */
package com.veldevel.ocp.service.iam.ratelimit.util;

import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyKey;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.service.AbstractPolicy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RateLimitCounter {
    @Getter
    private ConcurrentHashMap<RateLimitPolicyKey, List<AbstractCounterEntry>> localCache = new ConcurrentHashMap<>();

    public List<RateLimitResult> acquire(RateLimitPolicyKey key) {
        List<RateLimitResult> resultList = new ArrayList<>();
        // A key that is not cached gives an empty list. Every counter is charged, even after one
        // refuses.
        localCache.computeIfPresent(key, (policyKey, value) -> {
            resultList.addAll(value.stream().map(AbstractCounterEntry::acquire).collect(Collectors.toList()));
            return value;
        });
        return resultList;
    }

    private void put(RateLimitPolicyKey key, List<AbstractCounterEntry> entries) {
        localCache.putIfAbsent(key, new ArrayList<>(entries));
    }

    public boolean hasKey(RateLimitPolicyKey key) {
        return localCache.containsKey(key);
    }

    public synchronized void refresh(Map<RateLimitPolicyKey, List<AbstractPolicy>> policyMap) {

        Enumeration<RateLimitPolicyKey> keys = localCache.keys();
        // Keys to remove are gathered during the walk and removed only after it finishes.
        List<RateLimitPolicyKey> toDelete = new ArrayList<>();
        while (keys.hasMoreElements()) {
            RateLimitPolicyKey key = keys.nextElement();
            if (!policyMap.containsKey(key)) {
                // delete if entry not exist in map
                toDelete.add(key);
                continue;
            }
            refresh(key, policyMap.get(key));
        }
        toDelete.forEach(key -> localCache.remove(key));

        Set<RateLimitPolicyKey> rateLimitPolicyKeys = policyMap.keySet();
        rateLimitPolicyKeys.stream().filter(key -> !localCache.containsKey(key)).forEach(key -> {
            List<AbstractCounterEntry> entries = policyMap.get(key).stream()
                    .map(AbstractPolicy::convertToCounterEntry)
                    .collect(Collectors.toList());
            put(key, entries);
        });

        log.info("After refresh, size of counterEntries :{}", localCache.size());
    }

    public void refresh(RateLimitPolicyKey rateLimitPolicyKey, List<AbstractPolicy> policies) {
        // Ensures there is a list to read for a key seen for the first time; the put below
        // replaces it anyway.
        localCache.putIfAbsent(rateLimitPolicyKey, new ArrayList<>());

        List<AbstractCounterEntry> entriesInMemory = localCache.get(rateLimitPolicyKey);
        List<AbstractCounterEntry> entriesFromDatabase = policies.stream()
                .map(AbstractPolicy::convertToCounterEntry).collect(Collectors.toList());
        List<AbstractCounterEntry> newEntries = new ArrayList<>();

        entriesInMemory.forEach(entry -> {
            // Pairing uses the entries' equals. For FixedWindowCounterEntry that compares window
            // length only, so a cached 60-second counter pairs with the first fresh 60-second one.
            int index = entriesFromDatabase.indexOf(entry);
            if (index != -1) {
                // copy entry properties except startTime
                entry.copyProperties(entriesFromDatabase.get(index));
                newEntries.add(entry);
            }
        });

        // A fresh entry equal to one already kept is left out, so two fresh entries with the same
        // window length end up as a single counter.
        newEntries.addAll(entriesFromDatabase.stream().filter(entry -> !newEntries.contains(entry))
                .collect(Collectors.toList()));
        // entryFromDatabase only element will be added with count initializing

        localCache.put(rateLimitPolicyKey, newEntries);
    }

    /**
     * The field stays set, unlike in FixedWindowCounter.clear, so a later refresh can fill the map
     * again.
     */
    public void clear() {
        if (localCache != null) {
            localCache.clear();
        }
    }
}
