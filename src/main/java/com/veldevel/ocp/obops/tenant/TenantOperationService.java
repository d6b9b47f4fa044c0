package com.veldevel.ocp.obops.tenant;

import org.springframework.stereotype.Service;

/**
 * Operations on tenants that are run as tasks.
 */
@Service
public class TenantOperationService {
}
