package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.ObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.util.McObproxyIdHelper;
import com.veldevel.ocp.obproxyops.util.ObproxyIdHelper;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class ResetObproxyIdTask implements Subtask {

    private static final String CLIENT_SESSION_ID_VERSION = "client_session_id_version";
    private static final String PROXY_ID = "proxy_id";
    private static final String USE_CLIENT_SESSION_ID_VERSION = "2";

    @Override
    public String getName() {
        return "Check and reset proxy_id if need";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // An empty list, from no servers in the context or none passing the version test, ends the
        // step before any operator is created.
        List<ObproxyServerEntity> obproxyServersToCheck = getObproxyServersToCheck(ctx);
        if (obproxyServersToCheck.isEmpty()) {
            log.info("All obproxy server versions are before than {}, no need to reset proxy_id.",
                "4.2.3.0");
            return ctx;
        }

        Map<Long, OdpOperator> operatorMap = getOperatorMap(obproxyServersToCheck);
        // Overrides must return a set that accepts add, because kept ids are added to it inside
        // the loop.
        Set<Long> usedProxyIds = getUsedProxyIds(ctx);

        Set<ObproxyServerEntity> needResetObProxySet = new HashSet<>();
        for (final ObproxyServerEntity entity : obproxyServersToCheck) {
            final OdpOperator odpOperator = operatorMap.get(entity.getId());
            // Reads the live proxy_id from the server; a server reporting no such parameter is
            // neither synced nor reset.
            List<OdpParameter> proxyId = odpOperator.listParametersByKey(PROXY_ID);
            if (CollectionUtils.isEmpty(proxyId)) {
                log.warn("Obproxy {} doesn't have parameter named proxy_id.", entity.getIp());
                continue;
            }
            // Only the first returned parameter is used, and its value must parse as a long,
            // otherwise Long.valueOf throws NumberFormatException and the step fails.
            Long curProxyId = Long.valueOf(proxyId.get(0).getValue());
            // A proxy_id of 0 is always reset, as is any id held by a server outside this run.
            boolean needResetProxyId = usedProxyIds.contains(curProxyId) || curProxyId == 0L;
            log.info("Obproxy {} proxy_id is {}, need reset: {}", entity.getIp(), curProxyId, needResetProxyId);
            // Example: servers A and B both report proxy_id 5 and no other server holds 5. A keeps
            // 5 and 5 is added to the used set, so B finds 5 taken and is queued for a new id.
            if (needResetProxyId) {
                needResetObProxySet.add(entity);
            } else {
                // refresh entity id, make it consistent with actual obproxy proxy_id
                entity.setObproxyId(Long.valueOf(proxyId.get(0).getValue()));
                Beans.obproxyServerRepository().saveAndFlush(entity);
                // client_session_id_version is set to "2" only when the server reports that
                // parameter with a different value; a server without it is left alone.
                List<OdpParameter> clientSessionIdVersion = odpOperator.listParametersByKey(CLIENT_SESSION_ID_VERSION);
                if (CollectionUtils.isNotEmpty(clientSessionIdVersion)
                    && !USE_CLIENT_SESSION_ID_VERSION.equals(clientSessionIdVersion.get(0).getValue())) {
                    odpOperator.setParameter(CLIENT_SESSION_ID_VERSION, USE_CLIENT_SESSION_ID_VERSION);
                }
                // mark the kept proxy_id as used for the following servers
                usedProxyIds.add(curProxyId);
            }
        }
        if (needResetObProxySet.isEmpty()) {
            log.info("No obproxy needs to reset proxy_id.");
            return ctx;
        }
        if (!Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            ObproxyIdHelper obproxyIdHelper = BeanUtils.getBean(ObproxyIdHelper.class);
            obproxyIdHelper.assignObproxyId(new ArrayList<>(needResetObProxySet));
        } else {
            McObproxyIdHelper mcObproxyIdHelper = BeanUtils.getBean(McObproxyIdHelper.class);
            mcObproxyIdHelper.assignObproxyId(new ArrayList<>(needResetObProxySet));
        }
        return ctx;
    }

    protected List<ObproxyServerEntity> getObproxyServersToCheck(Context ctx) {
        List<Long> obproxyIds = ContextUtils.getContextLongList(ctx, ContextKey.OBPROXY_SERVER_IDS);
        ObproxyServerRepository obproxyServerRepository = Beans.obproxyServerRepository();
        return obproxyServerRepository.findAllById(obproxyIds).stream()
            .filter(t -> ObSdkUtils.versionAfter(t.getVersion(), "4.2.3.0"))
            .collect(Collectors.toList());
    }

    /**
     * Default hook: collects obproxy ids from every known server. In single-cluster mode these
     * come from the local repository, and in multi-cluster mode through each OCP cluster's
     * operation manager. It leaves out the servers under check so they do not count against
     * themselves, and drops null ids.
     */
    protected Set<Long> getUsedProxyIds(Context ctx) {
        List<ObproxyServerEntity> allObproxyServers = new ArrayList<>();
        if (!Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            // for single cluster mode, find all
            allObproxyServers = Beans.obproxyServerRepository().findAll();
        } else {
            // for multi-cluster mode, collect obproxy servers of all ocp clusters
            List<OcpCluster> allOcpClusters = Beans.ocpClusterManager().getAllOcpClusters();
            for (OcpCluster ocpCluster : allOcpClusters) {
                ObProxyClusterOperationManager obProxyClusterOperationManager =
                    OcpMultiClusterOperationManagers.getObProxyClusterOperationManager(ocpCluster);
                allObproxyServers.addAll(obProxyClusterOperationManager.listAllObproxyServer());
            }
        }
        List<Long> obproxyIds = ContextUtils.getContextLongList(ctx, ContextKey.OBPROXY_SERVER_IDS);
        return allObproxyServers.stream()
            // filter out servers appear in current context
            .filter(entity -> !obproxyIds.contains(entity.getId()))
            .map(ObproxyServerEntity::getObproxyId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    /**
     * Builds one OdpOperator per server id, and a repeated id keeps the first operator. Each
     * server in run's loop has an entry because the map is built from the same list.
     */
    private Map<Long, OdpOperator> getOperatorMap(List<ObproxyServerEntity> obproxyServerEntityList) {
        Map<Long, OdpOperator> odpOperatorMap = new HashMap<>();
        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        for (ObproxyServerEntity entity : obproxyServerEntityList) {
            if (odpOperatorMap.containsKey(entity.getId())) {
                continue;
            }
            OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(entity);
            odpOperatorMap.put(entity.getId(), odpOperator);
        }
        return odpOperatorMap;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {}

    /**
     * Returning true marks this step as not to be rolled back; its rollback only logs.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
