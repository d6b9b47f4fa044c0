/*
 * Lombok-built holder of a host agent record's fields; the three @Nullable fields may stay unset,
 * while unset primitive id and flag default to zero and false.
 */
package com.veldevel.ocp.service.compute.param;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SaveHostAgentRecordParam {

    private long hostId;

    private String version;

    private boolean isReinstall;

    private String installHome;

    private String mgrPort;

    private String monPort;

    @Nullable
    private Long softwarePackageId;

    @Nullable
    private String monCpuQuota;

    @Nullable
    private String monMemoryQuota;

}
