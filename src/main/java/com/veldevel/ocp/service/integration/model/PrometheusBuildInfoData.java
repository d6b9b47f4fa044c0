/*
 * Holds Prometheus build metadata as plain strings; Lombok generates accessors, equality,
 * toString, both constructors and a builder.
 */
package com.veldevel.ocp.service.integration.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class PrometheusBuildInfoData {

    private String version;

    private String revision;

    private String branch;

    private String buildUser;

    /**
     * Kept as a string, so no date parsing or format check happens here.
     */
    private String buildDate;

    private String goVersion;
}
