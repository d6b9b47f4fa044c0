package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.ob.RunUpgradeScriptArgument;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs an upgrade script, as an async task of the agent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RunUpgradeScriptRequest {

    private String scriptPath;

    private RunUpgradeScriptArgument arguments;

    private String taskToken;
}
