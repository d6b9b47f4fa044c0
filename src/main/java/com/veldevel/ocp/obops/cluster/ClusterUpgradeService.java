package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.Yaml;

/**
 * Upgrades of database clusters. The upgrade dependencies of a server version come with that
 * version, as upgrade_dep.yml in its directory under ocp.ob.version-files-dir: a list of entries
 * with version, can_be_upgraded_to and require_from_binary.
 */
@Service
public class ClusterUpgradeService {

    @Value("${ocp.ob.version-files-dir:${user.home}/ocp/ob-versions}")
    private String versionFilesDir;

    /**
     * Throws IOException when the dependencies of the version are not there or cannot be read.
     */
    @SuppressWarnings("unchecked")
    public ObVersionGraph<ObUpgradeVersion> getObVersionUpgradeGraph(ObVersion targetVersion) throws IOException {
        Path file = Path.of(versionFilesDir, targetVersion.getShortVersion(), "upgrade_dep.yml");
        if (!Files.isRegularFile(file)) {
            throw new IOException("upgrade dependencies of version " + targetVersion.getShortVersion()
                    + " not found: " + file);
        }
        List<Map<String, Object>> entries;
        try (InputStream in = Files.newInputStream(file)) {
            entries = new Yaml().load(in);
        } catch (RuntimeException e) {
            throw new IOException("upgrade dependencies not valid: " + file, e);
        }
        List<ObUpgradeVersion> versions = new ArrayList<>();
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                ObUpgradeVersion version = new ObUpgradeVersion();
                version.setVersion(String.valueOf(entry.get("version")));
                Object next = entry.get("can_be_upgraded_to");
                List<String> canBeUpgradedTo = new ArrayList<>();
                if (next instanceof List<?> list) {
                    list.forEach(v -> canBeUpgradedTo.add(String.valueOf(v)));
                } else if (next != null) {
                    canBeUpgradedTo.add(String.valueOf(next));
                }
                version.setCanBeUpgradedTo(canBeUpgradedTo);
                version.setRequireFromBinary(Boolean.TRUE.equals(entry.get("require_from_binary")));
                versions.add(version);
            }
        }
        return new ObVersionGraph<>(versions);
    }
}
