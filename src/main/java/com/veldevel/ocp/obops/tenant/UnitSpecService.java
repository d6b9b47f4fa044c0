package com.veldevel.ocp.obops.tenant;

import org.springframework.stereotype.Service;

/**
 * Unit specifications of tenants.
 */
@Service
public class UnitSpecService {
}
