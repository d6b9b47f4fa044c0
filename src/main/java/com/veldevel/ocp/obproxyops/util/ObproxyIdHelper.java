/*
 * Picks the lowest free proxy_id for each given server, sets it and client_session_id_version on
 * the running proxy, then saves it in the metadb. Ids held by servers outside the given list count
 * as taken, but the given servers' own old ids are not, so those ids may be handed out again
 * within the same call. The method is synchronized, so two calls on this bean never choose ids
 * from the same snapshot at the same time.
 */
package com.veldevel.ocp.obproxyops.util;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives proxy servers proxy_ids that no other proxy server of this instance uses.
 */
@Slf4j
@Component
public class ObproxyIdHelper {

    private static final String PROXY_ID = "proxy_id";
    private static final String CLIENT_SESSION_ID_VERSION = "client_session_id_version";
    private static final String USE_CLIENT_SESSION_ID_VERSION = "2";

    /**
     * The largest proxy_id a proxy takes with client_session_id_version 2.
     */
    private static final long MAX_PROXY_ID = 8191;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;

    /**
     * Sets a free proxy_id on each server, lowest first, and records it.
     */
    public synchronized void assignObproxyId(List<ObproxyServerEntity> servers) {
        List<Long> serverIds = servers.stream().map(ObproxyServerEntity::getId).collect(Collectors.toList());
        Set<Long> used = obproxyServerRepository.findAll().stream()
                .filter(server -> !serverIds.contains(server.getId()))
                .map(ObproxyServerEntity::getObproxyId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Ids start at 1 and only move upward. With used ids {1, 2, 4} and three servers, the
        // servers get 3, 5 and 6.
        long next = 1;
        for (ObproxyServerEntity server : servers) {
            while (used.contains(next)) {
                next++;
            }
            // This check runs after used ids are skipped, so a server fails only when every id
            // from next up to 8191 is taken. Servers earlier in the list keep the ids already
            // pushed and saved.
            if (next > MAX_PROXY_ID) {
                throw new IllegalStateException("no free proxy_id left for obproxy " + server.getIp());
            }
            OdpOperator operator = systemOdpOperatorFactory.createOdpOperator(server);
            // The proxy is set before the row is saved, so if setParameter throws, the metadb
            // keeps the server's previous id.
            operator.setParameter(PROXY_ID, String.valueOf(next));
            operator.setParameter(CLIENT_SESSION_ID_VERSION, USE_CLIENT_SESSION_ID_VERSION);
            server.setObproxyId(next);
            obproxyServerRepository.saveAndFlush(server);
            log.info("Obproxy {} gets proxy_id {}", server.getIp(), next);
            used.add(next);
        }
    }
}
