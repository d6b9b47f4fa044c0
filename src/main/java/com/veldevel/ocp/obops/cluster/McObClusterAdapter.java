package com.veldevel.ocp.obops.cluster;

import org.springframework.stereotype.Component;

/**
 * Cluster operations across management instances; here always run on this one.
 */
@Component
public class McObClusterAdapter {
}
