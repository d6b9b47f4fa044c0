package com.veldevel.ocp.obproxyops.util;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Gives proxy servers proxy_ids that no proxy server of any management instance uses. This server
 * is the only instance, so its proxy servers are all there are.
 */
@Component
@RequiredArgsConstructor
public class McObproxyIdHelper {

    private final ObproxyIdHelper obproxyIdHelper;

    public void assignObproxyId(List<ObproxyServerEntity> servers) {
        obproxyIdHelper.assignObproxyId(servers);
    }
}
