/*
 * Sets the protection mode of one OB tenant. run decodes the tenant key from JSON in the context,
 * parses the target mode text with TenantProtectionMode.fromText, looks the tenant up through the
 * tenant operation manager that prefers the leader, and calls modifyProtectionMode on a tenant
 * operator built for the tenant's cluster name. The task declares rollback prohibited, and its
 * rollback undoes nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McModifyTenantProtectionModeTask implements Subtask {

    @Override
    public String getName() {
        return "Modify tenant protection mode";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context run(Context context) {
        // The key carries both the OCP cluster ID and the tenant ID, and both are needed for the
        // lookup below.
        McTenantKey tenantKey = JsonUtils.fromJson(context.get(ContextKey.MC_TENANT_KEY_ID),
                McTenantKey.class);
        TenantProtectionMode protectionMode = TenantProtectionMode
                .fromText(ContextUtils.getContextValue(context, ContextKey.TARGET_PROTECTION_MODE));

        McObTenantOperationManager tenantOperationManager = OcpMultiClusterOperationManagers
                .getMcObTenantOperationManagerPreferLeader();
        McObTenant mcObTenant = tenantOperationManager.getMcObTenant(tenantKey.getOcpClusterId(),
                tenantKey.getTenantId());
        McObClusterOperatorFactory clusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        // The operator is keyed by the OB cluster name from the tenant record, while the change
        // itself targets the tenant by name.
        TenantOperator tenantOperator =
                clusterOperatorFactory.createObOperator(mcObTenant.getClusterName()).tenant();
        tenantOperator.modifyProtectionMode(mcObTenant.getTenantName(), protectionMode);
        log.info("Modify tenant protection mode to {} success", protectionMode.getValue());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {}

}
