package com.veldevel.ocp.core.mc;

import org.springframework.stereotype.Component;

/**
 * The management instances this server knows; a single instance here (multi-cluster mode is off by default).
 */
@Component
public class OcpClusterManager {
}
