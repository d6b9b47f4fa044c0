package com.veldevel.ocp.core.util.rpm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Reads the files packed in an RPM: the lead, the signature and the header are skipped, and the
 * payload, a cpio archive ("newc") plain or gzip-compressed, is read entry by entry. Payloads
 * compressed otherwise (xz, zstd, bzip2) are refused with an IOException.
 */
public final class RpmContentUtils {

    private static final int LEAD_SIZE = 96;

    private static final int CPIO_HEADER_SIZE = 110;

    private static final String CPIO_TRAILER = "TRAILER!!!";

    private RpmContentUtils() {}

    /**
     * Writes the wanted files of the RPM below workDir, keeping their paths, and returns where each
     * one went, by the name asked for. Names are matched with or without a leading "./" or "/";
     * names not in the package are left out of the result.
     */
    public static Map<String, String> extractFileList(String rpmPath, List<String> files, String workDir)
            throws IOException {
        Map<String, String> wanted = new HashMap<>();
        files.forEach(f -> wanted.put(normalize(f), f));
        Map<String, String> result = new HashMap<>();
        try (DataInputStream rpm = new DataInputStream(new BufferedInputStream(new FileInputStream(rpmPath)))) {
            rpm.readNBytes(LEAD_SIZE);
            int signatureSize = skipHeader(rpm);
            // the signature is padded to a multiple of 8 bytes
            rpm.skipNBytes((8 - signatureSize % 8) % 8);
            skipHeader(rpm);
            DataInputStream cpio = new DataInputStream(payload(rpm));
            while (true) {
                byte[] header = cpio.readNBytes(CPIO_HEADER_SIZE);
                if (header.length < CPIO_HEADER_SIZE
                        || !new String(header, 0, 5, StandardCharsets.US_ASCII).equals("07070")) {
                    throw new IOException("not a cpio newc payload: " + rpmPath);
                }
                int mode = hex(header, 14);
                long fileSize = hex(header, 54) & 0xFFFFFFFFL;
                int nameSize = hex(header, 94);
                String name = new String(cpio.readNBytes(nameSize), 0, nameSize - 1, StandardCharsets.UTF_8);
                cpio.skipNBytes(pad(CPIO_HEADER_SIZE + nameSize));
                if (CPIO_TRAILER.equals(name)) {
                    return result;
                }
                String requested = wanted.get(normalize(name));
                if (requested != null && (mode & 0170000) == 0100000) {
                    File target = new File(workDir, normalize(name));
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.copy(BoundedInputStream.builder().setInputStream(cpio).setMaxCount(fileSize)
                            .setPropagateClose(false).get(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    result.put(requested, target.getPath());
                } else {
                    cpio.skipNBytes(fileSize);
                }
                cpio.skipNBytes(pad(fileSize));
            }
        } catch (EOFException e) {
            throw new IOException("truncated rpm file " + rpmPath, e);
        }
    }

    /**
     * A header structure: 8 bytes of magic and reserved, the index count, the data size, then 16
     * bytes per index entry and the data. Returns its size.
     */
    private static int skipHeader(DataInputStream in) throws IOException {
        int magic = in.readInt();
        if ((magic >>> 8) != 0x8EADE8) {
            throw new IOException("not an rpm header");
        }
        in.readInt();
        int indexCount = in.readInt();
        int dataSize = in.readInt();
        in.skipNBytes(16L * indexCount + dataSize);
        return 16 + 16 * indexCount + dataSize;
    }

    private static InputStream payload(InputStream in) throws IOException {
        in.mark(2);
        int b0 = in.read();
        int b1 = in.read();
        in.reset();
        if (b0 == 0x1F && b1 == 0x8B) {
            return new BufferedInputStream(new GZIPInputStream(in));
        }
        if (b0 == '0' && b1 == '7') {
            return in;
        }
        throw new IOException(String.format("unsupported rpm payload compression (magic %02x%02x)", b0, b1));
    }

    private static int hex(byte[] header, int offset) {
        return (int) Long.parseLong(new String(header, offset, 8, StandardCharsets.US_ASCII), 16);
    }

    private static long pad(long size) {
        return (4 - size % 4) % 4;
    }

    private static String normalize(String path) {
        String p = path;
        if (p.startsWith("./")) {
            p = p.substring(2);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }
}
