/*
 * Checks that BuiltInFilesInitializeLoader stores a package file from the configured built-in
 * directory when the application context starts. It also checks that the loader stores the file
 * again after a BuiltInConfChangedEvent, once the file content has changed. The static
 * DynamicPropertySource creates the directory and writes the file before the context is built, so
 * the loader finds it at startup. The test then reads the stored metadata and content back through
 * the package service and repositories, and deletes both rows at the end.
 */
package com.veldevel.ocp.service.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.event.BuiltInConfChangedEvent;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class BuiltInFilesInitializeLoaderTest {

    /**
     * nanoTime modulo 100000 gives a fresh patch number on each run, for example
     * builtintest-1.0.4821.tar.gz. The name part parsed from it stays builtintest.
     */
    private static final String FILE = "builtintest-1.0." + System.nanoTime() % 100000 + ".tar.gz";

    private static Path dir;

    @DynamicPropertySource
    static void builtInDir(DynamicPropertyRegistry registry) throws IOException {
        dir = Files.createTempDirectory("ocp-built-in");
        Files.writeString(dir.resolve(FILE), "first");
        registry.add("ocp.file.local.built-in.dir", dir::toString);
    }

    @Autowired
    private BuiltInFilesInitializeLoader loader;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private SoftwarePackageRepository packageRepository;

    @Autowired
    private SoftwarePackageContentRepository contentRepository;

    @Test
    void theBuiltInFilesAreStoredOnStartAndStoredAgainWhenChanged() throws IOException {
        // The loader has already run during context startup, so the flag is set and the package is
        // present without any call from the test.
        assertTrue(loader.isBuiltFileLoaded());
        SoftwarePackageMeta meta = softwarePackageService.getPackageByFileName(FILE).orElseThrow();
        assertEquals("builtintest", meta.getName());
        assertEquals(DigestUtils.sha256Hex("first"), meta.getSha256());

        // The file is rewritten and the event published, and the stored checksum and content must
        // change before the next line runs, because the assertions follow without waiting.
        Files.writeString(dir.resolve(FILE), "second");
        eventPublisher.publishEvent(new BuiltInConfChangedEvent(this));
        assertEquals(DigestUtils.sha256Hex("second"),
                softwarePackageService.getPackageByFileName(FILE).orElseThrow().getSha256());
        assertEquals("second", new String(contentRepository.findById(meta.getId()).orElseThrow().getContent()));

        // The content row and the package row both use the package id. Deleting them removes this
        // run's package from the metadb.
        contentRepository.deleteById(meta.getId());
        packageRepository.deleteById(meta.getId());
    }
}
