package com.veldevel.ocp.executor.config;

/**
 * The executor configuration of this process: the default timeouts.
 */
public final class ExecutorConfigurations {

    private static final Configuration CONFIGURATION = new Configuration();

    private ExecutorConfigurations() {}

    public static Configuration getConfiguration() {
        return CONFIGURATION;
    }
}
