package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import org.springframework.stereotype.Component;

/**
 * Tenant operations across management instances; here always run on this one.
 */
@Component
public class McTenantOperationHelper {

    /**
     * The tenant still holds all its log since it was created: no log stream has recycled any
     * (no log stream reports a begin time).
     */
    public Boolean isTenantLogComplete(McObTenant tenant) {
        ObTenantEntity entity = BeanUtils.getBean(TenantDaoManager.class).nullSafeGetTenant(tenant.getTenantId());
        return BeanUtils.getBean(UserObOperatorFactory.class).createTenantOperator(entity.getClusterId())
                .getLsMaxBeginLsnTime(entity.getObTenantId()) == null;
    }
}
