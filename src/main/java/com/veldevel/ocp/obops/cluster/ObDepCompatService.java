/*
 * Finds the stored server package whose full version matches, loads it from the system package
 * bucket and unpacks only deps_compat.yml into a fresh temporary folder. When the file is found,
 * that folder is kept and the caller owns both the file and its parent folder. In every other
 * outcome, including failures during extraction, the folder is deleted before returning.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.rpm.RpmContentUtils;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.storage.object.ObjectStorageService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The deps_compat.yml of a server version, taken from the stored server package of that version.
 */
@Slf4j
@Service
public class ObDepCompatService {

    /**
     * This is the entry path inside the package archive, with its leading "./". It is also the key
     * used to look up the result of extractFileList.
     */
    static final String DEPS_COMPAT_FILE = "./home/admin/oceanbase/etc/deps_compat.yml";

    @Autowired
    private ClusterOperationService clusterOperationService;

    @Autowired
    private ObjectStorageService objectStorageService;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * The file unpacked into a temporary folder; empty when no stored package has the version or
     * the package carries no such file.
     */
    public Optional<File> getObDepCompatFile(ObVersion version) {
        String rpmName = RpmUtils.findObRpm(clusterOperationService.getAllObRpms(null, null, null),
                version.getFullVersion());
        // No package name matched the full version, so the empty result comes back before any
        // storage or disk work.
        if (rpmName == null) {
            log.info("no server package of version {}", version.getFullVersion());
            return Optional.empty();
        }
        try {
            File rpm = objectStorageService.loadObjectAsResource(propertyManager.getSysPackageBucket(), rpmName)
                    .getFile();
            File workDir = Files.createTempDirectory("deps_compat").toFile();
            // keep stays false unless the file was extracted, so the finally block removes the
            // folder on the empty result and on any exception thrown by the extraction.
            boolean keep = false;
            try {
                Map<String, String> extracted = RpmContentUtils.extractFileList(rpm.toString(),
                        Collections.singletonList(DEPS_COMPAT_FILE), workDir.toString());
                String path = extracted.get(DEPS_COMPAT_FILE);
                keep = path != null;
                return Optional.ofNullable(path).map(File::new);
            } finally {
                if (!keep) {
                    deleteRecursively(workDir);
                }
            }
        } catch (IOException e) {
            // Storage, temporary folder and extraction IOExceptions are rethrown unchecked, so the
            // method signature declares none.
            throw new UncheckedIOException(e);
        }
    }

    private static void deleteRecursively(File dir) {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order visits children before their parents, so each folder is already empty
            // when its delete runs. Individual delete results are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            log.warn("failed to delete temporary folder {}", dir, e);
        }
    }
}
