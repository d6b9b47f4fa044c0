package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks the checksum a host verifies a downloaded package with.
 */
public final class PackageChecksumResolver {

    private PackageChecksumResolver() {}

    /**
     * sha256 when the package has one, else sha1; fails when it has neither.
     */
    public static ResolvedChecksum resolve(SoftwarePackageMeta meta) {
        if (StringUtils.isNotEmpty(meta.getSha256())) {
            return new ResolvedChecksum(meta.getSha256(), "sha256");
        }
        return sha1(meta);
    }

    /**
     * sha1 when the package has one, else sha256; for hosts that know only sha1.
     */
    public static ResolvedChecksum resolvePreferSha1(SoftwarePackageMeta meta) {
        if (StringUtils.isNotEmpty(meta.getSha1())) {
            return new ResolvedChecksum(meta.getSha1(), "sha1");
        }
        return resolve(meta);
    }

    private static ResolvedChecksum sha1(SoftwarePackageMeta meta) {
        ExceptionUtils.unExpected(StringUtils.isNotEmpty(meta.getSha1()), "package has no checksum", meta.getFileName());
        return new ResolvedChecksum(meta.getSha1(), "sha1");
    }
}
