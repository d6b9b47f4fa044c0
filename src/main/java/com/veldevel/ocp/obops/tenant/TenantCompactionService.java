package com.veldevel.ocp.obops.tenant;

import org.springframework.stereotype.Service;

/**
 * Compactions of tenants.
 */
@Service
public class TenantCompactionService {
}
