package com.veldevel.ocp.service.integration.model;

import lombok.Data;

/**
 * Reply of Prometheus to /api/v1/status/buildinfo: status "success" with the build data.
 */
@Data
public class PrometheusBuildInfoResponse {

    private String status;

    private PrometheusBuildInfoData data;
}
