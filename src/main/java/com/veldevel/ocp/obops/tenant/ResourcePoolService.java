package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resource pools of tenants.
 */
@Slf4j
@Service
public class ResourcePoolService {

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    public void deleteResourcePoolList(Long clusterId, List<ResourcePool> resourcePoolList) {
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        for (ResourcePool pool : resourcePoolList) {
            operator.dropResourcePool(pool.getName());
            log.info("resource pool {} dropped", pool.getName());
        }
    }
}
