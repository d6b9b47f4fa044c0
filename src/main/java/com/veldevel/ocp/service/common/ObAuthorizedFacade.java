/*
 * Declares lookups for the resources that the caller may read: clusters, tenants, hosts, proxy
 * clusters, binlog clusters and log service clusters. Each kind is returned as full identities,
 * and some kinds also as ids or names alone. Callers use these lists to limit what they return to
 * readable resources.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.binlog.model.BinlogClusterIdentity;
import com.veldevel.ocp.compute.host.model.HostIdentity;
import com.veldevel.ocp.core.model.ob.ObClusterIdentity;
import com.veldevel.ocp.core.model.obproxy.ObproxyClusterIdentity;
import com.veldevel.ocp.logservice.model.LogServiceClusterIdentity;
import com.veldevel.ocp.obops.tenant.model.ObTenantIdentity;

import java.util.List;
import java.util.Map;

/**
 * current support read readable resource identity
 */
public interface ObAuthorizedFacade {

    /**
     * filter by read permission
     */
    List<Long> readableClusterIds();

    /**
     * Names of the same clusters whose ids readableClusterIds returns.
     */
    List<String> readableClusterNames();

    List<ObClusterIdentity> readableClusters();

    /**
     * all user readable cluster names
     */
    Map<String, List<String>> allUserReadableClusterNames();

    List<Long> readableTenantIds();

    List<String> readableTenantNames();

    List<ObTenantIdentity> readableTenants();

    List<HostIdentity> readableHosts();

    List<ObproxyClusterIdentity> readableObproxyClusters();

    List<Long> readableObproxyClusterIds();

    List<String> readableObproxyClusterNames();

    List<BinlogClusterIdentity> readableBinlogClusters();

    List<LogServiceClusterIdentity> readableLogServiceClusters();
}
