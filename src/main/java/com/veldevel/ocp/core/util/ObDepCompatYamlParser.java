/*
 * Loads the file with SnakeYAML and copies only java.jar into the result; any other key is
 * ignored, and a missing or non-map java section leaves java unset.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.ob.ObDepCompatConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads a deps_compat.yml, for example:
 * <pre>
 * java:
 *   jar: 1.0.1
 * </pre>
 */
@Component
public class ObDepCompatYamlParser {

    /**
     * Fails with OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_INVALID when the file is no YAML map.
     */
    public ObDepCompatConfigFile parseDepsCompatFile(File file) {
        Object loaded;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Read and parse failures, both I/O and YAML syntax, are caught below and reported
            // with the file name.
            loaded = new Yaml().load(in);
        } catch (IOException | RuntimeException e) {
            throw new UnexpectedException(e, ErrorCodes.OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_INVALID, file.getName());
        }
        ObDepCompatConfigFile config = new ObDepCompatConfigFile();
        // An empty file loads as null and gives an empty config instead of an error.
        if (loaded == null) {
            return config;
        }
        if (!(loaded instanceof Map)) {
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_INVALID, file.getName());
        }
        Object java = ((Map<?, ?>) loaded).get("java");
        if (java instanceof Map) {
            ObDepCompatConfigFile.Java javaPart = new ObDepCompatConfigFile.Java();
            Object jar = ((Map<?, ?>) java).get("jar");
            // YAML reads an unquoted 1.10 as the number 1.1, so String.valueOf stores "1.1"; a
            // value like 1.0.1 stays text as written.
            javaPart.setJar(jar == null ? null : String.valueOf(jar));
            config.setJava(javaPart);
        }
        return config;
    }
}
