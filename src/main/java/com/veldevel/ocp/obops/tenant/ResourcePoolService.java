package com.veldevel.ocp.obops.tenant;

import org.springframework.stereotype.Service;

/**
 * Resource pools of tenants.
 */
@Service
public class ResourcePoolService {
}
