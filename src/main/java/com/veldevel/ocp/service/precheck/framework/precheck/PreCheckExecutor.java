/*
 * Runs pre-check items for one check id in dependency order and writes each item's outcome to the
 * status store. Both entry points split the items into levels with resolveDependencies. They run
 * every item of a level concurrently on a pool and wait for the whole level before starting the
 * next, so an item's in-batch dependencies have finished or timed out before it starts.
 * executeSyncItems blocks and returns the results, while executeAsyncItems returns at once and
 * walks the levels in a background task. Every item goes through executeSingleItem, which marks it
 * running, skips it if a dependency is stored as FAILED, and otherwise runs its rule; a per-item
 * timeout stores a FAILED timeout result instead.
 */
package com.veldevel.ocp.service.precheck.framework.precheck;

import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckStatusEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.service.precheck.common.PreCheckCommonHelper;
import com.veldevel.ocp.service.precheck.common.PreCheckI18nUtils;
import com.veldevel.ocp.service.precheck.dao.PreCheckStatusDaoManager;
import com.veldevel.ocp.service.precheck.framework.common.FailedCause;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PreCheckExecutor {

    /**
     * Per-item status rows keyed by check id and item key; the dependency skip and the FAILED
     * guards all read from it.
     */
    @Autowired
    private PreCheckStatusDaoManager statusDaoManager;
    @Autowired
    private PropertyService propertyService;
    /**
     * Pool for sync item tasks; the calling thread blocks on each level while these run.
     */
    @Autowired
    @Qualifier("precheckSyncExecutor")
    private ThreadPoolTaskExecutor syncExecutor;
    /**
     * Used both for the task that walks the levels and for every item task, so that walking task
     * holds one thread while it waits on each level.
     */
    @Autowired
    @Qualifier("precheckAsyncExecutor")
    private ThreadPoolTaskExecutor asyncExecutor;

    /**
     * Results come back in level order and, within a level, in the order resolveDependencies
     * produced, not input order. A cycle or duplicate key throws before anything runs; an empty
     * list gives an empty result.
     */
    public List<PreCheckItemResult> executeSyncItems(String checkId, List<PreCheckItemDefinition> syncItems) {
        log.info("Start execute sync check items, checkId={}, itemCount={}", checkId, syncItems.size());

        List<List<PreCheckItemDefinition>> levels = resolveDependencies(syncItems);
        List<PreCheckItemResult> allResults = new ArrayList<>();

        // LocaleContextHolder is bound to the current thread, so the request's locale is captured
        // here and set again on each pool thread.
        Locale currentLocale = LocaleContextHolder.getLocale();

        for (int i = 0; i < levels.size(); i++) {
            List<PreCheckItemDefinition> level = levels.get(i);
            log.debug("Execute sync level {}/{}, checkId={}, itemCount={}", i + 1, levels.size(), checkId, level.size());

            // All futures of the level are created before any is joined, so the level runs
            // concurrently. handleTimeoutOrException turns a timeout into a FAILED result and
            // rethrows anything else, so the join below then throws and ends this call.
            List<CompletableFuture<PreCheckItemResult>> futures = level.stream()
                    .map(item -> {
                        int timeout = resolveTimeout(item);
                        // orTimeout only completes this future with a TimeoutException. The
                        // supplier keeps running on its pool thread, but its late result leaves
                        // the stored timeout status in place.
                        return CompletableFuture.supplyAsync(
                                () -> executeWithLocale(checkId, item, currentLocale),
                                syncExecutor
                        ).orTimeout(timeout, TimeUnit.SECONDS)
                                .exceptionally(ex -> handleTimeoutOrException(checkId, item, ex));
                    })
                    .toList();

            // Blocks until every item of the level has finished or timed out, so the next level
            // sees its dependencies' stored status.
            List<PreCheckItemResult> levelResults =
                    futures.stream().map(CompletableFuture::join).toList();
            allResults.addAll(levelResults);
        }

        log.info("Sync check items completed, checkId={}", checkId);
        return allResults;
    }

    /**
     * Returns once the background task is submitted; results are visible only through the status
     * store, and failures during the run are logged, not thrown. Dependency resolution still runs
     * on the caller's thread, so a cycle throws here.
     */
    public void executeAsyncItems(String checkId, List<PreCheckItemDefinition> asyncItems) {
        log.info("Start execute async check items, checkId={}, itemCount={}", checkId, asyncItems.size());

        List<List<PreCheckItemDefinition>> levels = resolveDependencies(asyncItems);

        Locale currentLocale = LocaleContextHolder.getLocale();

        // The level walk sets the captured locale on its pool thread and resets it in finally so
        // the reused thread does not keep it.
        CompletableFuture.runAsync(() -> {
            try {
                LocaleContextHolder.setLocale(currentLocale);

                for (int i = 0; i < levels.size(); i++) {
                    List<PreCheckItemDefinition> level = levels.get(i);
                    log.debug("Execute async level {}/{}, checkId={}, itemCount={}",
                            i + 1, levels.size(), checkId, level.size());

                    List<CompletableFuture<Void>> futures = level.stream()
                            .map(item -> {
                                int timeout = resolveTimeout(item);
                                return CompletableFuture.runAsync(
                                                () -> executeWithLocale(checkId, item, currentLocale),
                                                asyncExecutor
                                        ).orTimeout(timeout, TimeUnit.SECONDS)
                                        .exceptionally(ex -> {
                                            // A timeout is stored and swallowed; other failures
                                            // are rethrown, which makes the allOf join throw, so
                                            // later levels do not run and the error is logged
                                            // below.
                                            handleTimeoutOrException(checkId, item, ex);
                                            return null;
                                        });
                            })
                            .toList();

                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                }

                log.info("Async check items completed, checkId={}", checkId);
            } catch (Exception e) {
                log.error("Async check items execution failed, checkId={}", checkId, e);
            } finally {
                LocaleContextHolder.resetLocaleContext();
            }
        }, asyncExecutor);
    }

    /**
     * Sets the caller's locale for localization during the item and resets it afterwards, since
     * pool threads are reused.
     */
    private PreCheckItemResult executeWithLocale(
            String checkId, PreCheckItemDefinition item, Locale locale) {
        try {
            LocaleContextHolder.setLocale(locale);
            return executeSingleItem(checkId, item);
        } finally {
            LocaleContextHolder.resetLocaleContext();
        }
    }

    /**
     * Order matters: RUNNING first, then the dependency check, then the rule. A skipped item is
     * stored as FAILED, so if B depends on A, C depends on B and A fails, B is skipped on A and C
     * is skipped on B. Anything the rule or the result conversion throws becomes a FAILED error
     * result.
     */
    private PreCheckItemResult executeSingleItem(String checkId, PreCheckItemDefinition item) {
        String itemKey = item.getItemKey();
        log.info("Start execute check item, checkId={}, itemKey={}", checkId, itemKey);

        updateStatusToRunning(checkId, itemKey);

        String failedDepKey = getFailedDependencyKey(checkId, item);
        if (failedDepKey != null) {
            log.warn("Check item skipped due to dependency failure, " +
                    "checkId={}, itemKey={}, failedDep={}",
                    checkId, itemKey, failedDepKey);
            PreCheckItemResult skipped = PreCheckItemResult.skipped(itemKey, failedDepKey);
            localizeAndPersist(checkId, skipped);
            return skipped;
        }

        try {
            RuleResult ruleResult = item.getRule().get();
            PreCheckItemResult result = toPreCheckItemResult(item, ruleResult);
            localizeAndPersist(checkId, result);
            log.info("Check item executed, checkId={}, itemKey={}, status={}",
                    checkId, itemKey, result.getStatus());
            return result;
        } catch (Exception e) {
            log.error("Unexpected exception in check item, checkId={}, itemKey={}",
                    checkId, itemKey, e);
            PreCheckItemResult errorResult = PreCheckItemResult.error(itemKey, e);
            localizeAndPersist(checkId, errorResult);
            return errorResult;
        }
    }

    /**
     * Only an existing row is changed; with no row for the key nothing is written. A stored status
     * string that is not a PreCheckStatus name makes valueOf throw.
     */
    private void updateStatusToRunning(String checkId, String itemKey) {
        statusDaoManager.findByCheckIdAndItemKey(checkId, itemKey).ifPresent(entity -> {
            PreCheckStatus current = PreCheckStatus.valueOf(entity.getStatus());
            // FAILED here is a timeout stored while the item waited for a thread; it stays.
            if (current != PreCheckStatus.RUNNING && current != PreCheckStatus.FAILED) {
                statusDaoManager.updateStatus(checkId, itemKey, PreCheckStatus.RUNNING);
            }
        });
    }

    /**
     * Runs on the item's thread, so localization uses the locale set by executeWithLocale. The
     * early return also drops a timeout result when the row is already FAILED, e.g. when the rule
     * failed just before its timeout fired.
     */
    private void localizeAndPersist(String checkId, PreCheckItemResult result) {
        // A result that comes after the item's FAILED status was stored (its timeout) leaves that
        // status, as dependents may already have been skipped on it.
        if (statusDaoManager.findByCheckIdAndItemKey(checkId, result.getItemKey())
                .filter(entity -> PreCheckStatus.FAILED.name().equals(entity.getStatus())).isPresent()) {
            return;
        }
        result.setLocalizedItemName(
                PreCheckI18nUtils.getLocalizedItemName(result.getItemKey())
        );
        if (result.getFailedCauses() != null) {
            result.getFailedCauses().forEach(PreCheckI18nUtils::getLocalizedFailedCause);
        }
        statusDaoManager.updateStatus(
                checkId, result.getItemKey(), result.getStatus(), result.getFailedCauses()
        );
    }

    /**
     * A configured value wins only when it is a positive integer: "30" gives 30 and " 15 " gives
     * 15 after trim, while "0" or "-5" fall back to the item default. "abc" throws
     * NumberFormatException, which is logged before falling back, and a null key skips
     * configuration.
     */
    private int resolveTimeout(PreCheckItemDefinition item) {
        String configKey = PreCheckCommonHelper.buildTimeoutPropertyKey(item.getItemKey());
        if (configKey != null) {
            try {
                String configured = propertyService.getProperty(configKey);
                if (configured != null && !configured.trim().isEmpty()) {
                    int t = Integer.parseInt(configured.trim());
                    if (t > 0) {
                        return t;
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to get configured timeout for itemKey={}, using default",
                        item.getItemKey(), e);
            }
        }
        return item.getDefaultTimeoutSeconds();
    }

    /**
     * Called from exceptionally with whatever ended the future. The timeout is resolved again to
     * put the seconds in the log and the stored cause. Other failures are rethrown, unchecked ones
     * as they are and checked ones wrapped, so the future stays failed.
     */
    private PreCheckItemResult handleTimeoutOrException(
            String checkId, PreCheckItemDefinition item, Throwable ex) {
        if (isTimeoutException(ex)) {
            int timeout = resolveTimeout(item);
            log.error("Check item timeout, checkId={}, itemKey={}, timeout={}s",
                    checkId, item.getItemKey(), timeout);
            PreCheckItemResult result = PreCheckItemResult.timeout(item.getItemKey(), timeout);
            localizeAndPersist(checkId, result);
            return result;
        }
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
    }

    /**
     * Follows the cause chain through unchecked wrappers, so a bare TimeoutException from
     * orTimeout and one wrapped in CompletionException both count; any other checked exception
     * ends the walk with false.
     */
    private boolean isTimeoutException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        if (ex instanceof TimeoutException) {
            return true;
        }
        if (ex instanceof CompletionException || ex instanceof RuntimeException) {
            return isTimeoutException(ex.getCause());
        }
        return false;
    }

    /**
     * The item's own mapping picks the stored status, so a failing rule is stored as whatever
     * unpassStatus says; failed causes are kept for either outcome.
     */
    private PreCheckItemResult toPreCheckItemResult(PreCheckItemDefinition item, RuleResult ruleResult) {
        PreCheckStatus status = ruleResult.isPassed()
                ? item.getPassStatus()
                : item.getUnpassStatus();

        List<PreCheckFailedCause> preCheckCauses = ruleResult.getFailedCauses().stream()
                .map(this::toPreCheckFailedCause)
                .toList();

        return PreCheckItemResult.of(item.getItemKey(), status, preCheckCauses);
    }

    /**
     * Suggestion key: with none given and an error code key K, it becomes K + ".suggestion". An
     * empty string is turned into null so no suggestion is shown, and any other value is kept.
     * With no error code the cause key is null and a null suggestion key stays null.
     */
    private PreCheckFailedCause toPreCheckFailedCause(FailedCause cause) {
        String causeI18nKey = cause.getErrorCode() != null ? cause.getErrorCode().getKey() : null;
        String suggestionI18nKey = cause.getSuggestionI18nKey();
        if (suggestionI18nKey == null && causeI18nKey != null) {
            suggestionI18nKey = causeI18nKey + ".suggestion";
        } else if ("".equals(suggestionI18nKey)) {
            suggestionI18nKey = null;
        }

        return PreCheckFailedCause.builder()
                .causeI18nKey(causeI18nKey)
                .causeI18nArgs(cause.getErrorArgs())
                .suggestionI18nKey(suggestionI18nKey)
                .suggestionI18nArgs(cause.getSuggestionArgs())
                .build();
    }


    /**
     * Returns the first declared dependency whose stored status is FAILED, or null. Every declared
     * key is checked, including ones outside this batch that resolveDependencies ignored, so a
     * stored failure from another batch of the same check id also skips the item. A missing row is
     * only logged.
     */
    private String getFailedDependencyKey(String checkId, PreCheckItemDefinition item) {
        List<String> dependencies = item.getDependencies();
        if (dependencies == null || dependencies.isEmpty()) {
            return null;
        }

        for (String depKey : dependencies) {
            Optional<PreCheckStatusEntity> entityOpt =
                    statusDaoManager.findByCheckIdAndItemKey(checkId, depKey);
            if (entityOpt.isPresent()) {
                PreCheckStatus status = PreCheckStatus.valueOf(entityOpt.get().getStatus());
                if (status == PreCheckStatus.FAILED) {
                    return depKey;
                }
            } else {
                log.warn("Dependency item not found in DB, checkId={}, itemKey={}, dependency={}",
                        checkId, item.getItemKey(), depKey);
            }
        }
        return null;
    }

    /**
     * Groups items into levels by topological order: every item only depends on items in earlier levels.
     * Dependencies outside the given items are ignored.
     */
    private List<List<PreCheckItemDefinition>> resolveDependencies(
            List<PreCheckItemDefinition> items) {
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }

        // Collectors.toMap throws IllegalStateException on a duplicate item key, so keys must be
        // unique within one call.
        Map<String, PreCheckItemDefinition> itemMap = items.stream()
                .collect(Collectors.toMap(PreCheckItemDefinition::getItemKey, i -> i));

        Set<String> validKeys = new HashSet<>(itemMap.keySet());

        Map<String, Set<String>> validDepsMap = new HashMap<>();
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, Set<String>> dependents = new HashMap<>();

        for (PreCheckItemDefinition item : items) {
            String key = item.getItemKey();
            Set<String> validDeps = Optional.ofNullable(item.getDependencies()).orElse(List.of()).stream()
                    .filter(validKeys::contains)
                    .collect(Collectors.toSet());
            validDepsMap.put(key, validDeps);
            inDegree.put(key, validDeps.size());
            dependents.put(key, new HashSet<>());
        }

        for (PreCheckItemDefinition item : items) {
            for (String dep : validDepsMap.get(item.getItemKey())) {
                dependents.get(dep).add(item.getItemKey());
            }
        }

        detectCycles(validDepsMap);

        // Level-by-level Kahn's algorithm. Example: A has no deps, B depends on A, and C on A and
        // Z with Z outside the batch. In-degrees are A 0, B 1, C 1, so level one is [A]; removing
        // A drops B and C to 0, so level two is [B, C]. Order inside a level follows hash
        // iteration.
        List<List<PreCheckItemDefinition>> levels = new ArrayList<>();
        Queue<String> queue = new LinkedList<>();

        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.offer(entry.getKey());
            }
        }

        // Each pass drains exactly the keys queued at its start, forming one level; keys freed
        // during the pass wait for the next level.
        while (!queue.isEmpty()) {
            List<PreCheckItemDefinition> level = new ArrayList<>();
            int size = queue.size();

            for (int i = 0; i < size; i++) {
                String key = queue.poll();
                level.add(itemMap.get(key));

                for (String dependent : dependents.get(key)) {
                    inDegree.put(dependent, inDegree.get(dependent) - 1);
                    if (inDegree.get(dependent) == 0) {
                        queue.offer(dependent);
                    }
                }
            }

            if (!level.isEmpty()) {
                levels.add(level);
            }
        }

        if (levels.stream().mapToInt(List::size).sum() != items.size()) {
            throw new IllegalStateException(
                    "Cycle dependency or unresolved check items detected");
        }

        log.debug("Dependency resolution completed, {} levels", levels.size());
        return levels;
    }

    /**
     * Depth-first search from each unvisited key; the key in the message is where that search
     * started, which can be an item that only leads into the cycle.
     */
    private void detectCycles(Map<String, Set<String>> depsMap) {
        Set<String> visited = new HashSet<>();
        for (String key : depsMap.keySet()) {
            if (!visited.contains(key)) {
                Set<String> recursionStack = new HashSet<>();
                if (hasCycle(key, depsMap, visited, recursionStack)) {
                    throw new IllegalStateException(
                            "Detected cycle dependency involving check item: " + key);
                }
            }
        }
    }

    /**
     * visited is shared across searches, so each key is expanded once. recursionStack holds the
     * current path, and reaching a key already on it, such as A to B to A, is a cycle; a key
     * leaves the path when its search ends without one.
     */
    private boolean hasCycle(String key, Map<String, Set<String>> depsMap,
                             Set<String> visited, Set<String> recursionStack) {
        visited.add(key);
        recursionStack.add(key);

        Set<String> deps = depsMap.get(key);
        if (deps != null) {
            for (String dep : deps) {
                if (!visited.contains(dep)) {
                    if (hasCycle(dep, depsMap, visited, recursionStack)) {
                        return true;
                    }
                } else if (recursionStack.contains(dep)) {
                    return true;
                }
            }
        }

        recursionStack.remove(key);
        return false;
    }
}
