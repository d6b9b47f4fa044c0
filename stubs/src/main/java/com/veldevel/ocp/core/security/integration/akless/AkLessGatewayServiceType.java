// Stand-in for the AkLess integration's gateway service kinds (no AkLess gateway here).
package com.veldevel.ocp.core.security.integration.akless;

public enum AkLessGatewayServiceType {
    SLS_INNER,
}
