/*
 * Prepares tenant creation; running it only records NORMAL as the target status. Rollback deletes
 * the tenant record named by TENANT_ID and then its stored credentials, which are found by cluster
 * name and tenant name. Every failure during rollback is logged and swallowed, so rollback itself
 * does not fail.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class PrepareCreateTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare create tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        c.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.toString());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        deleteTenant(c);
        return c;
    }

    /**
     * The entity is read before the delete because the credential search needs its cluster and
     * tenant names. Credentials are removed only when the entity existed and deleteTenant returned
     * normally; a throw from the delete skips them.
     */
    private void deleteTenant(Context c) {
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        // getTenant is called outside the try, so an exception from it is not caught here.
        Optional<ObTenantEntity> tenantEntityOpt = tenantDaoManager.getTenant(tenantId);
        try {
            tenantDaoManager.deleteTenant(tenantId);
            tenantEntityOpt.ifPresent(this::deleteCredentials);
        } catch (Exception exception) {
            log.warn("delete tenant failed, tenantId={}", tenantId, exception);
        }
    }

    /**
     * Searches credentials by cluster name and tenant name, with null as the third search
     * argument, and deletes every match in one batch call. An empty or null result makes no delete
     * call. Any exception, including from the lookup of getObCluster, is logged rather than
     * thrown.
     */
    private void deleteCredentials(ObTenantEntity entity) {
        try {
            CredentialService credentialService = BeanUtils.getBean(CredentialService.class);
            List<Credential> credentialList = credentialService
                .listCredentials(SearchCredentialParam.ob(entity.getObCluster().getName(), entity.getName(), null));
            if (CollectionUtils.isNotEmpty(credentialList)) {
                // Only the ids are collected, and they are passed together to one batch delete.
                List<Long> credentialIds = credentialList.stream().map(Credential::getId).collect(Collectors.toList());
                credentialService.batchDeleteCredential(
                    DeleteCredentialParam.builder().credentialIdList(credentialIds).build()
                );
            }
        } catch (Exception exception) {
            log.warn("delete credentials failed, tenantId={}", entity.getId(), exception);
        }
    }

    @Override
    public void cancel() {}
}
