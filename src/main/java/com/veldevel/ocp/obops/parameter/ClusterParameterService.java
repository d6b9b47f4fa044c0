package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;
import com.veldevel.ocp.core.metadb.repo.parameter.ObParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.parameter.ObParameterInfoRepository;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterInfo;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Parameters of a cluster, cluster-wide and per tenant.
 */
@Service
public class ClusterParameterService {

    @Autowired
    private ObParameterInfoRepository obParameterInfoRepository;

    /**
     * Whether the parameter is a cluster or a tenant one in the given version; the type is null when
     * the parameter is unknown.
     */
    public ClusterParameterInfo getObClusterParameterInfo(String name, String obVersion) {
        ClusterParameterType type = obParameterInfoRepository.findByName(name).stream()
                .filter(info -> ObParameterService.appliesTo(info, obVersion))
                .map(ObParameterInfoEntity::getScope)
                .findFirst()
                .map(scope -> scope == ObParameterScope.CLUSTER
                        ? ClusterParameterType.OB_CLUSTER_PARAMETER
                        : ClusterParameterType.OB_TENANT_PARAMETER)
                .orElse(null);
        return new ClusterParameterInfo(name, type);
    }
}
