package com.veldevel.ocp.storage.softwarepackage.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A software package kept by this server: what it is, its file name, size and digests (sha1 and
 * sha256 in lower-case hex, null until computed).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SoftwarePackageMeta {

    private Long id;

    private String name;

    private String version;

    private String buildNumber;

    private String architecture;

    private String operatingSystem;

    private String fileName;

    private Long size;

    private String sha1;

    private String sha256;

    private OffsetDateTime createTime;
}
