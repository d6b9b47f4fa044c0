package com.veldevel.ocp.obops.cluster;

import org.springframework.stereotype.Component;

/**
 * Tenant operations of a cluster across management instances; here always run on this one.
 */
@Component
public class McObTenantOperationAdapter {
}
