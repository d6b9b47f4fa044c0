package com.veldevel.ocp.obops.tenant;

import org.springframework.stereotype.Service;

/**
 * Standby tenants and their primaries.
 */
@Service
public class TenantStandbyService {
}
