package com.veldevel.ocp.obops.tenant.replica;

import org.springframework.stereotype.Service;

/**
 * Replicas of tenants.
 */
@Service
public class TenantReplicaService {
}
