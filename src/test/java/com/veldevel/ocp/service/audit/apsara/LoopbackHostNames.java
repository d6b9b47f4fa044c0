package com.veldevel.ocp.service.audit.apsara;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.Extension;

/**
 * Lets the log-service client of the tests reach LogServiceStandIn: it names its server
 * {project}.{endpoint}, so the tests' JVM reads its host names from a copy of /etc/hosts that also
 * maps that name to the loopback address. Registered by autodetection, so this runs before any
 * host name is looked up.
 */
public class LoopbackHostNames implements Extension {

    static final String LOG_SERVICE_HOST = "ali-audit-project.localhost";

    static {
        try {
            Path etcHosts = Path.of("/etc/hosts");
            String hosts = Files.exists(etcHosts) ? Files.readString(etcHosts) : "127.0.0.1 localhost\n";
            Path file = Files.createTempFile("ocp-test-hosts", "");
            Files.writeString(file, hosts + "\n127.0.0.1 " + LOG_SERVICE_HOST + "\n");
            file.toFile().deleteOnExit();
            System.setProperty("jdk.net.hosts.file", file.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
