package com.veldevel.ocp.core.version.ob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The versions of the upgrade dependencies as a graph: an edge leads from a version to each one it
 * can be upgraded to directly.
 */
public class ObVersionGraph<T extends ObUpgradeVersion> {
    private final Map<String, T> versions = new HashMap<>();

    public ObVersionGraph(List<T> upgradeVersions) {
        upgradeVersions.forEach(v -> versions.put(v.getVersion(), v));
    }

    /**
     * The versions on a path with the fewest hops, both ends included; empty when there is none.
     * A version given with a build number ("4.2.1.0-100") is looked up as given, then without it.
     */
    public List<T> findShortestUpgradePath(String fromVersion, String toVersion) {
        T from = find(fromVersion);
        T to = find(toVersion);
        if (from == null || to == null) {
            return Collections.emptyList();
        }
        Map<String, String> previous = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        previous.put(from.getVersion(), null);
        queue.add(from.getVersion());
        while (!queue.isEmpty()) {
            String current = queue.poll();
            if (current.equals(to.getVersion())) {
                List<T> path = new ArrayList<>();
                for (String v = current; v != null; v = previous.get(v)) {
                    path.add(versions.get(v));
                }
                Collections.reverse(path);
                return path;
            }
            T node = versions.get(current);
            if (node == null || node.getCanBeUpgradedTo() == null) {
                continue;
            }
            for (String next : node.getCanBeUpgradedTo()) {
                if (versions.containsKey(next) && !previous.containsKey(next)) {
                    previous.put(next, current);
                    queue.add(next);
                }
            }
        }
        return Collections.emptyList();
    }

    private T find(String version) {
        T found = versions.get(version);
        return found != null ? found : versions.get(new ObVersion(version).getShortVersion());
    }
}
