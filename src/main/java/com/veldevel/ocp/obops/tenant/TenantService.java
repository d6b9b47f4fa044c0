package com.veldevel.ocp.obops.tenant;

import org.springframework.stereotype.Service;

/**
 * Reads tenants of managed clusters.
 */
@Service
public class TenantService {
}
