package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tenant operations of a cluster across management instances; here always run on this one.
 */
@Component
public class McObTenantOperationAdapter {

    @Autowired
    private ObTenantRepository obTenantRepository;

    /**
     * Records the tenant's id in the cluster on the leader's record of it, which is this metadb's row.
     */
    @Transactional
    public void updateObTenantId(ObTenantEntity tenant) {
        obTenantRepository.findById(tenant.getId()).ifPresent(record -> {
            record.setObTenantId(tenant.getObTenantId());
            obTenantRepository.save(record);
        });
    }

    /**
     * The leader's record of the tenant's units is this metadb's own, so there is nothing to copy.
     */
    public void updateUnitInfo(ObTenantEntity tenant) {
    }
}
