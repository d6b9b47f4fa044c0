/*
 * Keeps fixed-window counters per policy key in a concurrent map of key to copy-on-write lists of
 * FixedWindowCounterEntry. acquire charges one permit against every entry under a key and returns
 * all their results. refresh(Map) reconciles the cache against a fresh map of FixedWindowPolicy
 * lists: cached keys are updated in place, cached keys missing from the map are left with an empty
 * list, and new keys get fresh entries. Entries pair with policies by window length, so a
 * surviving entry keeps its start time and remaining count unless its limit changes.
 */
package com.veldevel.ocp.service.iam.ratelimit.util;

import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyKey;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.service.FixedWindowPolicy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FixedWindowCounter {
    @Getter
    private ConcurrentHashMap<RateLimitPolicyKey, List<FixedWindowCounterEntry>> localCache = new ConcurrentHashMap<>();

    /**
     * computeIfPresent runs the lambda only when the key is mapped, so an unknown key gives an
     * empty list. Each entry is charged even after another has refused, and each result carries
     * that entry's own remaining count.
     */
    public List<RateLimitResult> acquire(RateLimitPolicyKey key) {
        List<RateLimitResult> resultList = new ArrayList<>();
        localCache.computeIfPresent(key, (policyKey, value) -> {
            resultList.addAll(value.stream().map(FixedWindowCounterEntry::acquire).collect(Collectors.toList()));
            return value;
        });
        return resultList;
    }

    private void put(RateLimitPolicyKey key, List<FixedWindowCounterEntry> entries) {
        // putIfAbsent leaves an existing list alone. The CopyOnWriteArrayList copy lets acquire
        // stream the list while refresh edits it.
        localCache.putIfAbsent(key, new CopyOnWriteArrayList<>(entries));
    }

    public boolean hasKey(RateLimitPolicyKey key) {
        return localCache.containsKey(key);
    }

    public synchronized void refresh(Map<RateLimitPolicyKey, List<FixedWindowPolicy>> policyMap) {

        Enumeration<RateLimitPolicyKey> keys = localCache.keys();
        while (keys.hasMoreElements()) {
            RateLimitPolicyKey key = keys.nextElement();
            if (!policyMap.containsKey(key)) {
                // clear entries if key not exist in map
                localCache.get(key).clear();
                // The key stays mapped to an empty list, so hasKey still returns true and acquire
                // returns no results for it.
                continue;
            }
            refresh(key, policyMap.get(key));
        }

        Set<RateLimitPolicyKey> rateLimitPolicyKeys = policyMap.keySet();
        // Only keys not yet cached get entries built here; keys refreshed in the loop above are
        // skipped.
        rateLimitPolicyKeys.stream().filter(key -> !localCache.containsKey(key)).forEach(key -> {
            List<FixedWindowCounterEntry> entries = policyMap.get(key).stream()
                    .map(policy -> new FixedWindowCounterEntry(policy.getFixedWindowLength().getWindowLengthInSeconds(),
                            policy.getFixedWindowLimit()))
                    .collect(Collectors.toList());
            put(key, entries);
        });
    }

    private void refresh(RateLimitPolicyKey rateLimitPolicyKey, List<FixedWindowPolicy> fixedWindowPolicies) {
        localCache.putIfAbsent(rateLimitPolicyKey, new CopyOnWriteArrayList<>());
        List<FixedWindowCounterEntry> counterEntries = localCache.get(rateLimitPolicyKey);
        // Example: an entry of 60 s with limit 10 and policies [60 s/20] has no policy with 60 s
        // and 10, so the limit becomes 20 and the remaining count resets to 20. With policies [60
        // s/10, 60 s/20] the entry stays at 10.
        fixedWindowPolicies.forEach(policy -> {
            // Entries are matched by window length alone. Two policies with the same length share
            // one entry, whose limit changes only when no such policy has its current limit.
            FixedWindowCounterEntry entry = getEntryWithEqualWindowLength(counterEntries, policy);
            // add new entry if no such windowLength in record
            if (entry == null) {
                counterEntries.add(new FixedWindowCounterEntry(policy.getFixedWindowLength().getWindowLengthInSeconds(),
                        policy.getFixedWindowLimit()));
            } else if (fixedWindowPolicies.stream().noneMatch(
                    p -> p.getFixedWindowLength().getWindowLengthInSeconds() == entry.getWindowLength()
                            && p.getFixedWindowLimit() == entry.getThreshold())) {
                // update quota value if updated
                entry.setThreshold(policy.getFixedWindowLimit());
            }
        });

        // Walks backwards so that remove(i) never shifts an entry not yet visited. Any entry whose
        // window length no policy still uses is dropped.
        for (int i = counterEntries.size() - 1; i >= 0; i--) {
            FixedWindowCounterEntry entry = counterEntries.get(i);
            int windowLength = entry.getWindowLength();
            boolean isValid = fixedWindowPolicies.stream().anyMatch(
                    policy -> policy.getFixedWindowLength().getWindowLengthInSeconds() == windowLength);

            if (!isValid) {
                counterEntries.remove(i);
            }
        }
    }

    /**
     * Returns the first entry whose window length equals the policy's length in seconds, or null
     * when none does.
     */
    private FixedWindowCounterEntry getEntryWithEqualWindowLength(List<FixedWindowCounterEntry> entries,
            FixedWindowPolicy policy) {
        for (FixedWindowCounterEntry entry : entries) {
            if (entry.getWindowLength() == policy.getFixedWindowLength().getWindowLengthInSeconds()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Empties the map, then sets the field to null. The null check makes a second call return
     * quietly.
     */
    public void clear() {
        if (localCache != null) {
            localCache.clear();
        }
        localCache = null;
    }
}
