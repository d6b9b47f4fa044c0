/*
 * Builds a minimal RPM in memory that holds one file, stores it through BuiltInFileService, and
 * waits for RecordingHandler to receive the text of the extracted file. HandlerConfiguration
 * registers RecordingHandler as a bean. The handler is called on the listener's own pool, so the
 * test thread polls the ConcurrentHashMap that the handler fills. The rpm, entry and pad helpers
 * write the RPM and cpio newc layouts by hand. The package and content rows are deleted at the
 * end.
 */
package com.veldevel.ocp.service.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.storage.softwarepackage.BuiltInFileService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

@SpringBootTest
class RpmExtractListenerTest {

    /**
     * The archive stores its file under this path and the handler asks for this path, so the two
     * must match for anything to be extracted.
     */
    private static final String CONF = "./etc/extracttest/conf.yaml";

    @Autowired
    private BuiltInFileService builtInFileService;

    @Autowired
    private RecordingHandler handler;

    @Autowired
    private SoftwarePackageRepository packageRepository;

    @Autowired
    private SoftwarePackageContentRepository contentRepository;

    @Test
    void anUploadedPackageIsExtractedForTheHandlersThatWantIt(@TempDir Path dir) throws Exception {
        // The nanoTime remainder, 0 to 99999, varies the file name between runs. The
        // "extracttest-" prefix is what RecordingHandler.isActive accepts.
        String rpmName = "extracttest-1.0." + System.nanoTime() % 100000 + "-1.el7.x86_64.rpm";
        Files.write(dir.resolve(rpmName), rpm(CONF, "port: 2883\n".getBytes(StandardCharsets.UTF_8)));

        // storing the package announces it; the listener extracts it on its own pool
        builtInFileService.loadDirectoryFilesIntoDb(dir.toFile(), new String[] {"rpm"});
        // Polls at most 100 times, 100 ms apart, which gives the listener about ten seconds. On
        // timeout the map lacks the key, so assertEquals compares against null and fails.
        for (int i = 0; i < 100 && !handler.handled.containsKey(rpmName); i++) {
            Thread.sleep(100);
        }
        assertEquals("port: 2883\n", handler.handled.get(rpmName));

        Long id = packageRepository.findByFileName(rpmName).orElseThrow().getId();
        // The content row is looked up by the package id and removed before the package row
        // itself.
        contentRepository.deleteById(id);
        packageRepository.deleteById(id);
    }

    /**
     * An RPM with an empty signature and header and a gzip cpio payload holding one file.
     */
    private static byte[] rpm(String path, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream rpm = new DataOutputStream(out);
        // The 96-byte lead: four magic bytes followed by 92 zero bytes.
        rpm.writeInt(0xEDABEEDB);
        rpm.write(new byte[92]);
        // Writes two header structures, signature then header. Each is its magic followed by
        // twelve zero bytes, which leaves zero index entries and zero data bytes.
        for (int i = 0; i < 2; i++) {
            rpm.writeInt(0x8EADE801);
            rpm.write(new byte[12]);
        }
        ByteArrayOutputStream cpio = new ByteArrayOutputStream();
        // Mode 0100644 is octal for a regular file with permissions rw-r--r--. The TRAILER!!!
        // entry marks the end of the archive.
        entry(cpio, path, 0100644, data);
        entry(cpio, "TRAILER!!!", 0, new byte[0]);
        // Closing the gzip stream writes its trailer and also closes rpm and out. A
        // ByteArrayOutputStream still returns its bytes after close.
        try (GZIPOutputStream gzip = new GZIPOutputStream(rpm)) {
            gzip.write(cpio.toByteArray());
        }
        return out.toByteArray();
    }

    /**
     * Appends one cpio newc entry: a 110-byte ASCII header, then the NUL-ended name, padding, the
     * data and padding again. For CONF the name is 28 bytes with its NUL, so 110 + 28 = 138,
     * padded to 140. The 11 data bytes bring it to 151, padded to 152.
     */
    private static void entry(ByteArrayOutputStream cpio, String name, int mode, byte[] data) {
        byte[] nameBytes = (name + "\0").getBytes(StandardCharsets.UTF_8);
        // After the "070701" magic come the fields in order: inode, mode, uid, gid, link count 1,
        // mtime, file size, four device numbers, name size counting the NUL, and checksum 0.
        cpio.writeBytes(String.format("070701%08X%08X%08X%08X%08X%08X%08X%08X%08X%08X%08X%08X%08X",
                0, mode, 0, 0, 1, 0, data.length, 0, 0, 0, 0, nameBytes.length, 0)
                .getBytes(StandardCharsets.US_ASCII));
        cpio.writeBytes(nameBytes);
        pad(cpio);
        cpio.writeBytes(data);
        pad(cpio);
    }

    /**
     * Pads with zeros to a multiple of four, counted from the start of the whole archive. That
     * matches entry alignment because every entry begins on such a boundary.
     */
    private static void pad(ByteArrayOutputStream cpio) {
        while (cpio.size() % 4 != 0) {
            cpio.write(0);
        }
    }

    /**
     * Accepts only rpm names starting with "extracttest-", asks for CONF, and records the text of
     * each extracted file under the rpm name.
     */
    static class RecordingHandler extends RpmExtractListener.SingleFileRpmContentHandler {
        /**
         * A concurrent map, because the listener's pool writes to it while the test thread reads
         * it.
         */
        private final Map<String, String> handled = new ConcurrentHashMap<>();

        @Override
        public boolean isActive(String rpmName) {
            return rpmName.startsWith("extracttest-");
        }

        @Override
        protected String getExtractFile() {
            return CONF;
        }

        @Override
        protected void handleExtractedFile(String rpmName, File file) throws IOException {
            handled.put(rpmName, Files.readString(file.toPath()));
        }
    }

    /**
     * Registers RecordingHandler as a bean, which is how it gets into the test context and can be
     * autowired into the test.
     */
    @TestConfiguration
    static class HandlerConfiguration {
        @Bean
        RecordingHandler recordingHandler() {
            return new RecordingHandler();
        }
    }
}
