package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.core.constant.file.FileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The parts of an RPM file name "name-version-build.os.arch.rpm", and the kind of package the name
 * tells (null when it is no database server package).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RpmPackageInfo {

    private String name;

    private String version;

    private String buildNumber;

    private String operatingSystem;

    private String architecture;

    private FileType type;

    /**
     * The file name these parts make, e.g. "server-4.2.1.0-100000012023.el7.x86_64.rpm"; without an
     * operating system, "name-version-build.arch.rpm".
     */
    public String getFileName() {
        String os = operatingSystem == null || operatingSystem.isEmpty() ? "" : "." + operatingSystem;
        return String.format("%s-%s-%s%s.%s.rpm", name, version, buildNumber, os, architecture);
    }
}
