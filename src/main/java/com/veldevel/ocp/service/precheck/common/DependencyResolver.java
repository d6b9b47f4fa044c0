/*
 * Turns a list of check items into execution levels: items within one level do not depend on each
 * other, and each item sits in a later level than all of its kept dependencies. Dependencies that
 * name keys outside the list are dropped, a DFS pass rejects cycles with IllegalStateException,
 * and Kahn-style topological sorting then takes off, level by level, the items whose remaining
 * in-degree is zero. Duplicate item keys make Collectors.toMap throw IllegalStateException before
 * this starts.
 */
package com.veldevel.ocp.service.precheck.common;

import com.veldevel.ocp.service.precheck.model.PreCheckItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 依赖解析器
 * 解析检查项间的依赖关系，生成执行计划
 */
@Slf4j
@Component
public class DependencyResolver {

    /**
     * 解析依赖关系
     *
     * @param items 检查项列表
     * @return 执行计划（每层可并行执行的任务列表）
     */
    public List<List<PreCheckItem>> resolveDependencies(List<PreCheckItem> items) {
        // Null or empty input gives an empty plan rather than an error.
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }

        // 构建检查项映射
        Map<String, PreCheckItem> itemMap = items.stream()
                .collect(Collectors.toMap(PreCheckItem::getItemKey, item -> item));

        // 本次检查项的 key 集合，不在其中的依赖会被忽略
        Set<String> validItemKeys = new HashSet<>(itemMap.keySet());

        // 构建依赖图和入度表
        Map<String, Set<String>> dependencies = new HashMap<>();
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, Set<String>> dependents = new HashMap<>(); // key的依赖者列表

        // 初始化
        for (PreCheckItem item : items) {
            String itemKey = item.getItemKey();
            // 只保留存在的依赖
            Set<String> validDependencies = item.getDependencies().stream()
                    .filter(validItemKeys::contains)
                    .collect(Collectors.toSet());
            dependencies.put(itemKey, validDependencies);
            // In-degree counts distinct kept dependencies, because they are gathered into a set;
            // naming the same dependency twice still counts once.
            inDegree.put(itemKey, validDependencies.size());
            dependents.put(itemKey, new HashSet<>());
        }

        // 构建依赖关系（使用过滤后的依赖）
        for (PreCheckItem item : items) {
            String itemKey = item.getItemKey();
            for (String dependency : item.getDependencies()) {
                if (validItemKeys.contains(dependency) && dependents.containsKey(dependency)) {
                    // The raw dependencies are scanned again, but the key filter and the
                    // dependents set apply the same filtering and de-duplication as the in-degree,
                    // so the two stay consistent.
                    dependents.get(dependency).add(itemKey);
                }
            }
        }

        // 检测循环依赖
        detectCycles(itemMap, dependencies);

        // 按层执行（拓扑排序）
        List<List<PreCheckItem>> executionLevels = new ArrayList<>();
        Queue<String> queue = new LinkedList<>();

        // 入度为0的初始任务
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            // Every item with no kept dependencies starts the queue; HashMap iteration gives no
            // fixed order within a level.
            if (entry.getValue() == 0) {
                queue.offer(entry.getKey());
            }
        }

        // 逐层处理
        while (!queue.isEmpty()) {
            List<PreCheckItem> currentLevel = new ArrayList<>();
            // The size is taken as a snapshot so that items freed during this level go to the next
            // one. Example: A, B needing A, and C needing A and B give [A], then [B] (C drops to
            // 1), then [C].
            int levelSize = queue.size();

            for (int i = 0; i < levelSize; i++) {
                String itemKey = queue.poll();
                PreCheckItem item = itemMap.get(itemKey);
                if (item != null) {
                    currentLevel.add(item);
                }

                // 更新依赖者的入度（使用更安全的方式，避免 NullPointerException）
                Set<String> dependentItems = dependents.get(itemKey);
                if (dependentItems != null) {
                    for (String dependentItem : dependentItems) {
                        // A dependent joins the queue exactly when its last dependency has been
                        // processed.
                        inDegree.put(dependentItem, inDegree.get(dependentItem) - 1);
                        if (inDegree.get(dependentItem) == 0) {
                            queue.offer(dependentItem);
                        }
                    }
                }
            }

            if (!currentLevel.isEmpty()) {
                executionLevels.add(currentLevel);
            }
        }

        // 检查是否还有未处理的依赖（可能是循环依赖）
        if (executionLevels.stream().mapToInt(List::size).sum() != items.size()) {
            // Items whose in-degree never reaches zero are never queued, so a total below the
            // input size means some items went unscheduled.
            throw new IllegalStateException("Cycle dependency or unresolved check items detected");
        }

        log.debug("Dependency resolution completed, total {} levels", executionLevels.size());
        return executionLevels;
    }

    /**
     * 检测循环依赖(DFS)
     */
    private void detectCycles(Map<String, PreCheckItem> itemMap, Map<String, Set<String>> dependencies) {
        // Each start key gets a fresh visited set; the exception names that start key, which may
        // only lead to a cycle rather than sit on it, for example A needing B where B and C need
        // each other.
        for (String itemKey : itemMap.keySet()) {
            Set<String> visited = new HashSet<>();
            Set<String> recursionStack = new HashSet<>();

            if (hasCycle(itemKey, dependencies, visited, recursionStack)) {
                throw new IllegalStateException(
                        "Detected cycle dependency, involving check item: " + itemKey);
            }
        }
    }

    private boolean hasCycle(
            String itemKey,
            Map<String, Set<String>> dependencies,
            Set<String> visited,
            Set<String> recursionStack) {

        visited.add(itemKey);
        recursionStack.add(itemKey);

        Set<String> deps = dependencies.get(itemKey);
        if (deps != null) {
            for (String dep : deps) {
                if (!visited.contains(dep)) {
                    if (hasCycle(dep, dependencies, visited, recursionStack)) {
                        return true;
                    }
                } else if (recursionStack.contains(dep)) {
                    // A dependency still on the recursion stack closes a back edge; an item that
                    // depends on itself is caught here on the first step.
                    return true;
                }
            }
        }

        // Taking the key off the stack on return means that reaching it again from a sibling
        // branch is not reported as a cycle.
        recursionStack.remove(itemKey);
        return false;
    }

}
