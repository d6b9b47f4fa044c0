package com.veldevel.ocp.executor.model.agent.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lets the running agent replace itself with the package at source, as an async task.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReinstallAgentRequest {

    private String source;

    private String version;

    private String checksum;

    private String checksumAlgorithm;

    private String taskToken;
}
