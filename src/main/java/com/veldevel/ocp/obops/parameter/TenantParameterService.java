package com.veldevel.ocp.obops.parameter;

import org.springframework.stereotype.Service;

/**
 * Parameters of tenants.
 */
@Service
public class TenantParameterService {
}
