/*
 * Reads a target server version's upgrade dependencies from a YAML file into a version graph, and
 * carries out upgrade steps on a cluster through operators made per call from the cluster id. The
 * root inspection starts a check on the cluster and then polls its failure list until that list
 * comes back empty. The virtual schema upgrade is a single operator call. Cleanup builds two
 * relative paths for each listed server package, then asks each distinct host of the cluster's
 * servers to remove them. The only shared state is the configured version folder and the injected
 * services.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.yaml.snakeyaml.Yaml;

/**
 * Upgrades of database clusters. The upgrade dependencies of a server version come with that
 * version, as upgrade_dep.yml in its directory under ocp.ob.version-files-dir: a list of entries
 * with version, can_be_upgraded_to and require_from_binary.
 */
@Slf4j
@Service
public class ClusterUpgradeService {

    /**
     * When the property is unset, the folder falls back to ocp/ob-versions under the home
     * directory of the user running the process.
     */
    @Value("${ocp.ob.version-files-dir:${user.home}/ocp/ob-versions}")
    private String versionFilesDir;

    /**
     * Throws IOException when the dependencies of the version are not there or cannot be read.
     */
    @SuppressWarnings("unchecked")
    public ObVersionGraph<ObUpgradeVersion> getObVersionUpgradeGraph(ObVersion targetVersion) throws IOException {
        // The short version is used as the folder name, so for a short version of 4.2.1 the file
        // read is <versionFilesDir>/4.2.1/upgrade_dep.yml.
        Path file = Path.of(versionFilesDir, targetVersion.getShortVersion(), "upgrade_dep.yml");
        // Checking first turns a missing file, or a directory in its place, into an IOException
        // that names the version and the path it expected.
        if (!Files.isRegularFile(file)) {
            throw new IOException("upgrade dependencies of version " + targetVersion.getShortVersion()
                    + " not found: " + file);
        }
        List<Map<String, Object>> entries;
        try (InputStream in = Files.newInputStream(file)) {
            // SnakeYAML returns null for an empty document. A top-level mapping fails the cast to
            // List at this assignment, and that failure is caught below.
            entries = new Yaml().load(in);
        } catch (RuntimeException e) {
            throw new IOException("upgrade dependencies not valid: " + file, e);
        }
        List<ObUpgradeVersion> versions = new ArrayList<>();
        // An empty file gives a graph with no versions rather than an error.
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                ObUpgradeVersion version = new ObUpgradeVersion();
                // String.valueOf also accepts scalars that YAML reads as numbers, turning them
                // back into text.
                version.setVersion(String.valueOf(entry.get("version")));
                Object next = entry.get("can_be_upgraded_to");
                List<String> canBeUpgradedTo = new ArrayList<>();
                // The key may hold a list or a single scalar, so "can_be_upgraded_to: 4.2.1" gives
                // a one-element list. An absent key gives an empty list.
                if (next instanceof List<?> list) {
                    list.forEach(v -> canBeUpgradedTo.add(String.valueOf(v)));
                } else if (next != null) {
                    canBeUpgradedTo.add(String.valueOf(next));
                }
                version.setCanBeUpgradedTo(canBeUpgradedTo);
                // Only a YAML boolean true sets the flag; a quoted "true" or an absent key both
                // leave it false.
                version.setRequireFromBinary(Boolean.TRUE.equals(entry.get("require_from_binary")));
                versions.add(version);
            }
        }
        return new ObVersionGraph<>(versions);
    }


    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ClusterOperationService clusterOperationService;

    @Autowired
    private HostOperationService hostOperationService;

    /**
     * Runs the root inspection and waits (up to waitTimes reads, waitPeriod seconds apart) until
     * it reports nothing wrong.
     */
    public void rootInspect(Long clusterId, int waitTimes, int waitPeriod) {
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        operator.runRootInspect();
        // Math.max makes a waitTimes of 0 or less still read the failure list once. The exception
        // supplier reads the list again, so the message shows the failures found at give-up time.
        Retry.executeUntilWithLimit(operator::listUpgradeInspectFailedInfo, CollectionUtils::isEmpty,
                waitPeriod, Math.max(waitTimes, 1),
                () -> new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED,
                        "root inspect of cluster " + clusterId + " failed: "
                                + operator.listUpgradeInspectFailedInfo()));
        log.info("root inspect of cluster {} passed", clusterId);
    }

    public void upgradeVirtualSchema(Long clusterId) {
        userObOperatorFactory.createClusterOperator(clusterId).upgradeVirtualSchema();
        log.info("virtual schema of cluster {} upgraded", clusterId);
    }

    /**
     * Removes the server packages that an upgrade downloaded and unpacked on the cluster's hosts:
     * "rpms/NAME" and "rpms/extract/NAME".
     */
    @Transactional(readOnly = true)
    public void cleanUpgradeFiles(Long clusterId) {
        List<String> paths = new ArrayList<>();
        // The package names come from getAllObRpms called with all three arguments null. Each name
        // yields its download path and its unpack path; for a package x.rpm these are "rpms/x.rpm"
        // and "rpms/extract/x.rpm".
        for (String rpm : clusterOperationService.getAllObRpms(null, null, null)) {
            paths.add("rpms/" + rpm);
            paths.add("rpms/extract/" + rpm);
        }
        // With no packages there is nothing to remove, so the cluster is not loaded and no host is
        // called.
        if (paths.isEmpty()) {
            return;
        }
        // Servers without a host id are skipped. distinct() means a host running several servers
        // gets one removeFiles call.
        clusterDaoManager.nullSafeGetCluster(clusterId).getServers().stream()
                .map(ObServerEntity::getHostId).filter(Objects::nonNull).distinct()
                .forEach(hostId -> hostOperationService.removeFiles(hostId, paths));
    }
}
