package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Arguments of an upgrade script. cmdTimeout is in seconds; 0 leaves the script's own default.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RunUpgradeScriptArgument {

    private String host;

    private Integer port;

    private String rootSysPassword;

    private String zone;

    private String logFile;

    private int cmdTimeout;
}
