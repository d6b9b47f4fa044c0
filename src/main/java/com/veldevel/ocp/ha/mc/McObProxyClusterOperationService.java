package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.obproxyops.ObproxyOperationService;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Proxy clusters across the management instances, as seen from this one.
 */
@Service
public class McObProxyClusterOperationService {

    @Autowired
    private ObproxyOperationService obproxyOperationService;

    /**
     * The proxy clusters named by key are managed by this instance, so they are linked here by
     * their ids.
     */
    public void batchAddObLink(AddObLinkParam param) {
        obproxyOperationService.batchAddObLink(AddObLinkParam.builder()
                .obproxyClusterIds(param.getObproxyClusterKeyList().stream()
                        .map(McObproxyClusterKey::getObproxyClusterId).distinct().collect(Collectors.toList()))
                .obLink(param.getObLink())
                .build());
    }
}
