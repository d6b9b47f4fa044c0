package com.veldevel.ocp.ha.mc;

import org.springframework.stereotype.Component;

/**
 * Tenant operations across management instances; here always run on this one.
 */
@Component
public class McTenantOperationHelper {
}
