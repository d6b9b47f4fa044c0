/*
 * Builds a temporary plugin directory holding two jars and a text file, points the plugin-dir
 * property at it and checks what load returns. Each jar holds a provider descriptor and a service
 * entry naming the SPI client class. Only the jar whose descriptor has a providerType is expected
 * to load. The property is reset to empty in finally, so later tests in the shared context do not
 * scan the removed directory.
 */
package com.veldevel.ocp.service.kms.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.kms.spi.client.KmsSpiClient;
import com.veldevel.ocp.kms.spi.infosec.InfosecKmsSpiClient;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class KmsPluginLoaderTest {

    @Autowired
    private KmsPluginLoader kmsPluginLoader;

    @Autowired
    private PropertyService propertyService;

    @Test
    void loadsPluginJarsOfThePluginDir(@TempDir Path dir) throws Exception {
        // The descriptor gives a provider type, a display name and one required text field named
        // endpoint.
        jar(dir.resolve("jnunion.jar"), "{\"providerType\":\"JNUNION\",\"displayName\":\"JN\","
                + "\"fields\":[{\"name\":\"endpoint\",\"type\":\"text\",\"required\":true}]}");
        // This descriptor has no providerType.
        jar(dir.resolve("no-type.jar"), "{\"displayName\":\"none\"}");
        // A file that is not a jar sits in the same directory as the jars.
        Files.writeString(dir.resolve("notes.txt"), "not a jar");
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.kms.plugin.dir", dir.toString());
        try {
            List<KmsPluginDescriptor> plugins = kmsPluginLoader.load();
            // Exactly one result means both the typeless jar and the text file were skipped.
            assertEquals(1, plugins.size());
            assertEquals("JNUNION", plugins.get(0).getProviderType());
            // The service entry names InfosecKmsSpiClient, a class on the test classpath, and the
            // loader resolves it to that class.
            assertEquals(InfosecKmsSpiClient.class, plugins.get(0).getSpiClientClass());
            assertEquals("endpoint", plugins.get(0).getMeta().getFields().get(0).getName());
            // Closing the plugin's class loader releases the jar it opened before the temporary
            // directory is deleted.
            plugins.get(0).getClassLoader().close();
        } finally {
            propertyService.innerUpdateAndRefreshRunningProperty("ocp.kms.plugin.dir", "");
        }
    }

    /**
     * Writes the descriptor to META-INF/kms-provider.json and a ServiceLoader file named after the
     * SPI interface that lists the implementation class. Each putNextEntry closes the previous
     * entry, and closing the stream finishes the last one.
     */
    private static void jar(Path path, String meta) throws Exception {
        try (OutputStream out = Files.newOutputStream(path); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("META-INF/kms-provider.json"));
            jar.write(meta.getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("META-INF/services/" + KmsSpiClient.class.getName()));
            jar.write(InfosecKmsSpiClient.class.getName().getBytes(StandardCharsets.UTF_8));
        }
    }
}
