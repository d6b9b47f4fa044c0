package com.veldevel.ocp.core.property;

/**
 * Names that depend on the product edition.
 */
public final class EditionSpecificProperty {

    private static final String OCP_AGENT_NAME = "ocp-agent";

    private EditionSpecificProperty() {
    }

    /**
     * Package name of the host agent, as installed on hosts and stored in the package store.
     */
    public static String getOcpAgentName() {
        return OCP_AGENT_NAME;
    }
}
