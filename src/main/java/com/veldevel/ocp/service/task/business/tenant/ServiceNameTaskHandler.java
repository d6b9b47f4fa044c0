/*
 * Shared base for task steps that create, delete or restart a tenant service name. Each action
 * that takes a tenant id loads the tenant record, builds a tenant operator for its cluster, and
 * calls the overload that takes an operator and a tenant name. Those overloads read the tenant's
 * current service name first, so a repeated run skips work already done. After issuing a command
 * they poll through waitFor until the service name reaches the target status.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.ServiceNameStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class ServiceNameTaskHandler implements Subtask {

    public void createServiceName(Long tenantId, String serviceName) {
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        log.info("Create service name {} for tenant {}", serviceName, tenant.getName());
        TenantOperator tenantOperator =
                Beans.userObOperatorFactory().createTenantOperator(tenant.getObCluster().getId());
        createServiceName(tenantOperator, tenant.getName(), serviceName);
    }

    /**
     * Create is idempotent. With no service name yet, it creates one. If the tenant already has
     * the same name, compared ignoring case so SVC and svc match, it starts that name unless it is
     * already started. Any other existing name is an error.
     */
    public void createServiceName(TenantOperator tenantOperator, String tenantName, String serviceName) {
        ObTenant obTenant = tenantOperator.getTenant(tenantName);
        TenantServiceName tenantServiceName = obTenant.getServiceName();
        if (tenantServiceName != null) {
            if (tenantServiceName.getServiceName().equalsIgnoreCase(serviceName)) {
                log.info("Tenant is already created service name {}", serviceName);
                if (tenantServiceName.getServiceStatus().isStarted()) {
                    log.info("Service name {} is already started, just skip", serviceName);
                    return;
                } else {
                    tenantOperator.startServiceName(tenantName, serviceName);
                }
            } else {
                log.error("Tenant already create another service name {}", tenantServiceName);
                // The check is given false, so the error is always reported, carrying the tenant
                // name and the name already in place.
                ExceptionUtils.unExpected(false, ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_ALREADY_BEEN_CREATED,
                        tenantName, tenantServiceName.getServiceName());
            }
        } else {
            tenantOperator.createServiceName(tenantName, serviceName);
        }
        // Both the create path and the start path wait up to 20 * 60 = 1200 seconds for STARTED;
        // the early return above is the only way to skip this wait.
        waitFor(tenantOperator, tenantName, ServiceNameStatus.STARTED, 20L * 60);
        log.info("Create service name {} for tenant {} success", serviceName, tenantName);
    }

    public void deleteServiceName(Long tenantId) {
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        log.info("Delete service name for tenant {}", tenant.getName());
        TenantOperator tenantOperator = Beans.userObOperatorFactory()
                .createTenantOperator(tenant.getObCluster().getId());
        deleteServiceName(tenantOperator, tenant.getName());
    }

    /**
     * Stops a started service name, waits for STOPPED, and only then deletes it; a tenant with no
     * service name is left as is.
     */
    public void deleteServiceName(TenantOperator tenantOperator, String tenantName) {
        ObTenant obTenant = tenantOperator.getTenant(tenantName);
        TenantServiceName tenantServiceName = obTenant.getServiceName();
        if (tenantServiceName == null) {
            log.info("Tenant {} service name is already been deleted, just skip", tenantName);
            return;
        }
        if (tenantServiceName.getServiceStatus().isStarted()) {
            tenantOperator.stopServiceName(tenantName, tenantServiceName.getServiceName());
        }
        // This wait runs even when nothing was stopped, so a service name in some other
        // non-started state still gets up to 1200 seconds to reach STOPPED before deletion.
        waitFor(tenantOperator, tenantName, ServiceNameStatus.STOPPED, 20L * 60);
        tenantOperator.deleteServiceName(tenantName, tenantServiceName.getServiceName());
    }

    public void restartServiceNameIfStarted(Long tenantId) {
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        log.info("Restart service name for tenant {}", tenant.getName());
        TenantOperator tenantOperator = Beans.userObOperatorFactory()
                .createTenantOperator(tenant.getObCluster().getId());
        restartServiceNameIfStarted(tenantOperator, tenant.getName());
    }

    /**
     * Acts only on a service name that exists and is started; it issues start again for that same
     * name and then waits up to 1200 seconds for STARTED.
     */
    public void restartServiceNameIfStarted(TenantOperator tenantOperator, String tenantName) {
        ObTenant obTenant = tenantOperator.getTenant(tenantName);
        TenantServiceName serviceName = obTenant.getServiceName();
        if (serviceName == null) {
            log.info("Tenant {} has no service name, just skip", tenantName);
            return;
        }
        if (!serviceName.getServiceStatus().isStarted()) {
            log.info("Tenant {} service name {} status: {}, skip to restart",
                    tenantName, serviceName.getServiceName(), serviceName.getServiceStatus());
            return;
        }
        tenantOperator.startServiceName(tenantName, serviceName.getServiceName());
        waitFor(tenantOperator, tenantName, ServiceNameStatus.STARTED, 20L * 60);
    }

    public void refreshConfigServerCache(String clusterName) {
        DistributedEventPublisher publisher = BeanUtils.getBean(DistributedEventPublisher.class);
        // The event carries only the cluster name; no tenant or service name data is sent.
        publisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
    }

    /**
     * Re-reads the tenant on each attempt and succeeds only when a service name exists and its
     * status equals the target. So while waiting for STOPPED, a tenant whose service name has
     * vanished keeps being polled until the timeout.
     */
    private void waitFor(TenantOperator tenantOperator, String tenantName, ServiceNameStatus status,
            Long timeoutSeconds) {
        Retry.executeUntilWithTimeout(() -> tenantOperator.getTenant(tenantName),
                t -> {
                    TenantServiceName serviceName = t.getServiceName();
                    log.info("Tenant service name:{}", serviceName);
                    return serviceName != null && status.equals(serviceName.getServiceStatus());
                },
                10,
                Duration.ofSeconds(timeoutSeconds));
    }
}
