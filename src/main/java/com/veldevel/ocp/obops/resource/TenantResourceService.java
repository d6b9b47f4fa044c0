package com.veldevel.ocp.obops.resource;

import org.springframework.stereotype.Service;

/**
 * Resource usage of tenants.
 */
@Service
public class TenantResourceService {
}
