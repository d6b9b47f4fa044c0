package com.veldevel.ocp.service.precheck;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckStatusEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.service.precheck.common.DependencyResolver;
import com.veldevel.ocp.service.precheck.common.PreCheckCommonHelper;
import com.veldevel.ocp.service.precheck.common.PreCheckI18nUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckItemFactory;
import com.veldevel.ocp.service.precheck.common.PreCheckItemRegistry;
import com.veldevel.ocp.service.precheck.dao.PreCheckContextDaoManager;
import com.veldevel.ocp.service.precheck.dao.PreCheckStatusDaoManager;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemParam;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;
import com.veldevel.ocp.service.precheck.model.PreCheckScenario;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PreCheckServiceImpl implements PreCheckService {
    private static final Map<PreCheckScenario, ScenarioCryptoHandler> SCENARIO_CRYPTO_HANDLERS =
            buildScenarioHandlers();
    @Autowired
    private PreCheckEngine preCheckEngine;

    @Autowired
    private PreCheckItemRegistry itemRegistry;

    @Autowired
    private DependencyResolver dependencyResolver;
    @Autowired
    private PreCheckItemFactory itemFactory;

    @Autowired
    private PreCheckStatusDaoManager statusDaoManager;

    @Autowired
    private PreCheckContextDaoManager contextDaoManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private VpcService vpcService;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    @Override
    public PreCheckResponse createObClusterPreCheck(CreateObClusterParam request) {
        ClusterOperationUtils.fitCreateObClusterParam(request);

        // 如果集群类型为STANDBY, 需要根据关联的primary集群信息补充参数
        if (request.getType() == ObClusterType.STANDBY && !ocpClusterProperty.isMultiClusterModeEnabled()) {
            extraInfoSetForStandByCluster(request);
        } else if (request.getType() == ObClusterType.STANDBY) {
            extraInfoSetForMcStandByCluster(request);
        }
        return doPreCheckByScenario(PreCheckScenario.CREATE_OB_CLUSTER, request);
    }

    private void extraInfoSetForStandByCluster(CreateObClusterParam request) {
        ObClusterEntity primaryEntity = clusterDaoManager.getPrimaryCluster(request.getName());
        if (StringUtils.isNotBlank(request.getVpcName())) {
            Vpc vpc = vpcService.nullSafeGetVpcByName(request.getVpcName());
            request.setVpcId(vpc.getId());
        } else {
            request.setVpcId(primaryEntity.getVpc().getId());
        }
        ObVersion fullVersion = ClusterOperationUtils.getFullVersionFromObServer(primaryEntity);
        request.setFullVersion(fullVersion.getFullVersion());
        request.getPrimaryClusterInfo().setFullVersion(fullVersion);
        request.getPrimaryClusterInfo().setRootserverJson(primaryEntity.getRootserverJson());
        request.getPrimaryClusterInfo().setObClusterId(primaryEntity.getObClusterId());
    }

    private void extraInfoSetForMcStandByCluster(CreateObClusterParam request) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");

        OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(leader != null,
                "create ob cluster failed", "can not find leader ocp cluster");

        McObClusterOperationManager leaderOperationManager =
                OcpMultiClusterOperationManagers.getMcObClusterOperationManager(leader);

        String primaryClusterName = request.getName();
        Long primaryObClusterId = request.getPrimaryClusterInfo().getObClusterId();
        ExceptionUtils.unExpected(primaryObClusterId != null,
                "can not create standby cluster", "the primary cluster obClusterId is needed");
        McObCluster primaryCluster =
                leaderOperationManager.getMcObClusterByNameAndObClusterId(primaryClusterName, primaryObClusterId);

        ObVersion obVersion = new ObVersion(primaryCluster.getObVersion());
        request.setFullVersion(obVersion.getFullVersion());
        request.getPrimaryClusterInfo().setFullVersion(obVersion);
        request.getPrimaryClusterInfo().setRootserverJson(primaryCluster.getRootserverJson());
    }

    @Override
    public PreCheckResponse upgradeObClusterPreCheck(UpgradeObClusterParam request, Long clusterId) {
        ClusterOperationUtils.checkAndFitUpgradeObClusterParam(request);
        validateClusterForUpgradePreCheck(clusterId);
        return doPreCheckByScenario(PreCheckScenario.UPGRADE_OB_CLUSTER, request, clusterId);
    }

    private void validateClusterForUpgradePreCheck(Long clusterId) {
        try {
            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            // 只允许 PRIMARY 类型的集群进行升级预检查
            ExceptionUtils.require(
                    ObClusterType.PRIMARY.equals(cluster.getType()),
                    ErrorCodes.OB_CLUSTER_TYPE_NOT_VALID, clusterId, cluster.getType());
        } catch (NotFoundException e) {
            if (isNotCurrentOcpMcObCluster(clusterId)) {
                throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                        "remote OB cluster can not be upgraded from current OCP, "
                                + "please operate on owner OCP");
            }
            throw e;
        }
    }

    private boolean isNotCurrentOcpMcObCluster(Long ocpObClusterId) {
        if (!ocpClusterProperty.isMultiClusterModeEnabled() || ocpClusterManager == null) {
            return false;
        }
        try {
            McObClusterOperationManager mcObClusterOperationManager =
                    OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader();
            Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
            if (currentOcpClusterId == null) {
                return false;
            }
            McObCluster mcObCluster = mcObClusterOperationManager
                    .getMcObClusterByOcpClusterIdAndOcpObClusterId(currentOcpClusterId, ocpObClusterId);
            return mcObCluster == null;
        } catch (Exception e) {
            log.warn("Failed to check remote mc ob cluster, ocpObClusterId={}", ocpObClusterId, e);
            return false;
        }
    }

    @Override
    public PreCheckResponse createBinlogClusterPreCheck(CreateBinlogClusterRequest request) {
        return doPreCheckByScenario(PreCheckScenario.CREATE_BINLOG_CLUSTER, request);
    }

    private <T> PreCheckResponse doPreCheckByScenario(PreCheckScenario scenario, T request) {
        return doPreCheckByScenario(scenario, request, null);
    }

    private <T> PreCheckResponse doPreCheckByScenario(PreCheckScenario scenario, T request, Long clusterId) {
        String checkId = PreCheckCommonHelper.generateCheckId(scenario);
        log.info("start doPreCheckByScenario, scenario: {}, checkId: {}", scenario, checkId);

        // 保存PreCheckContext
        saveContextForScenario(request, scenario, checkId, clusterId);

        // 创建执行用的PreCheckContext
        PreCheckContext context = new PreCheckContext();
        context.put("context", request);
        context.put("scenario", scenario.name());
        if (clusterId != null) {
            context.put("clusterId", clusterId);
        }

        PreCheckResponse response = preCheckEngine.doPreCheckByScenario(scenario, checkId, context);
        log.info("end doPreCheckByScenario, scenario: {}, checkId: {}, response: {}",
                scenario, checkId, JsonUtils.toJsonString(response));
        return response;
    }

    @Override
    public List<PreCheckItemParam> getPreCheckItems(String scenario) {
        try {
            // 解析应用场景
            PreCheckScenario scenarioEnum = PreCheckScenario.valueOf(scenario);

            // 获取场景对应的检查项Key
            List<String> itemKeys = itemRegistry.getCheckItems(scenarioEnum);

            // 实例化具体的检查项
            List<PreCheckItem> items = itemKeys.stream()
                    .map(itemFactory::getCheckItem)
                    .toList();

            // 分离同步和异步检查项
            List<PreCheckItem> syncItems = items.stream()
                    .filter(item -> !item.isAsync())
                    .toList();

            List<PreCheckItem> asyncItems = items.stream()
                    .filter(PreCheckItem::isAsync)
                    .toList();

            // 分别对同步和异步检查项进行拓扑排序
            List<List<PreCheckItem>> syncLevels = dependencyResolver.resolveDependencies(syncItems);
            List<List<PreCheckItem>> asyncLevels = dependencyResolver.resolveDependencies(asyncItems);

            // 转换为响应对象：先同步检查项，再异步检查项
            List<PreCheckItemParam> result = new ArrayList<>();

            // 处理同步检查项
            for (List<PreCheckItem> level : syncLevels) {
                for (PreCheckItem item : level) {
                    PreCheckItemParam param = new PreCheckItemParam();
                    String itemKey = item.getItemKey();
                    param.setItemKey(itemKey);
                    param.setItemName(PreCheckI18nUtils.getLocalizedItemName(itemKey));
                    result.add(param);
                }
            }

            // 处理异步检查项
            for (List<PreCheckItem> level : asyncLevels) {
                for (PreCheckItem item : level) {
                    PreCheckItemParam param = new PreCheckItemParam();
                    String itemKey = item.getItemKey();
                    param.setItemKey(itemKey);
                    param.setItemName(PreCheckI18nUtils.getLocalizedItemName(itemKey));
                    result.add(param);
                }
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to get precheck items for scenario: {}", scenario, e);
            return List.of();
        }
    }

    @Override
    public PreCheckResponse getPreCheckItemResult(String checkId, List<String> itemKeys) {
        try {
            if (itemKeys == null || itemKeys.isEmpty()) {
                log.warn("ItemKeys is empty, checkId: {}", checkId);
                return new PreCheckResponse();
            }
            PreCheckResponse response = new PreCheckResponse();
            response.setCheckId(checkId);
            List<PreCheckExecuteResult> syncResults = new ArrayList<>();
            List<PreCheckExecuteResult> asyncResults = new ArrayList<>();
            for (String itemKey : itemKeys) {
                Optional<PreCheckStatusEntity> entityOpt = statusDaoManager.findByCheckIdAndItemKey(checkId, itemKey);
                if (entityOpt.isEmpty()) {
                    log.warn("Precheck item result not exist, checkId: {}, itemKey: {}", checkId, itemKey);
                    continue;
                }
                PreCheckStatusEntity entity = entityOpt.get();
                PreCheckExecuteResult result =
                        PreCheckExecuteResult.builder().itemName(entity.getItemName()).itemKey(entity.getItemKey())
                                .status(PreCheckStatus.valueOf(entity.getStatus()))
                                .failedCauseList(entity.getFailedCauseList()).build();
                PreCheckItem item = itemFactory.getCheckItem(entity.getItemKey());
                boolean isAsync = item != null && item.isAsync();
                if (isAsync) {
                    asyncResults.add(result);
                } else {
                    syncResults.add(result);
                }
            }
            if (!syncResults.isEmpty()) {
                response.setSyncCheckItems(syncResults);
            }
            if (!asyncResults.isEmpty()) {
                response.setAsyncCheckItems(asyncResults);
            }
            return response;
        } catch (Exception e) {
            log.error("get precheck item result failed，checkId: {}, itemKeys: {}", checkId, itemKeys, e);
            throw e instanceof RuntimeException re ? re : new IllegalStateException(e);
        }
    }

    @Override
    public PreCheckResponse retryPreCheck(String checkId, List<String> itemKeys) {
        try {
            // 查询PreCheckContext，恢复保存的请求参数作为PreCheckContext
            PreCheckContext context = contextDaoManager.getPreCheckContext(checkId);
            PreCheckContext decryptedContext = decryptContextForScenario(context);
            return preCheckEngine.retryPreCheckWithContext(checkId, itemKeys, decryptedContext);
        } catch (Exception e) {
            log.error("retry precheck error, itemKeys: {}", itemKeys, e);
            throw e instanceof RuntimeException re ? re : new IllegalStateException(e);
        }
    }

    @Override
    public void skipPreCheck(String checkId, String itemKey) {
        Optional<PreCheckStatusEntity> entityOpt = statusDaoManager.findByCheckIdAndItemKey(checkId, itemKey);
        if (entityOpt.isEmpty()) {
            throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "PrecheckItem", checkId + "/" + itemKey);
        }

        PreCheckStatusEntity entity = entityOpt.get();
        PreCheckStatus currentStatus = PreCheckStatus.valueOf(entity.getStatus());

        // 只有FAILED状态的检查项才能被忽略
        if (currentStatus != PreCheckStatus.FAILED) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "Precheck item status is not FAILED, cannot skip. Current status: " + currentStatus);
        }

        statusDaoManager.updateStatus(checkId, itemKey, PreCheckStatus.WARN);
        log.info("Precheck item skipped, status updated from FAILED to WARN, checkId: {}, itemKey: {}", checkId, itemKey);
    }

    private <T> void saveContextForScenario(T request, PreCheckScenario scenario, String checkId, Long clusterId) {
        String contextJson = buildContextJsonForStorage(request, scenario);
        if (contextJson == null) {
            contextDaoManager.saveContext(request, scenario, checkId, clusterId);
            return;
        }
        contextDaoManager.saveContextJson(contextJson, scenario, checkId, clusterId);
    }

    // 存储前对请求中的敏感字段加密
    private <T> String buildContextJsonForStorage(T request, PreCheckScenario scenario) {
        if (request == null || scenario == null) {
            return null;
        }
        return serializeWithCrypto(request, scenario, this::encryptIfPresent);
    }

    private PreCheckContext decryptContextForScenario(PreCheckContext context) {
        if (context == null) {
            return new PreCheckContext();
        }
        Object scenarioObj = context.get("scenario");
        String scenarioStr = scenarioObj == null ? null : scenarioObj.toString();
        Object param = context.get("context");
        if (param instanceof String rawContext) {
            param = deserializeContextByScenario(scenarioStr, rawContext);
            context.put("context", param);
        }
        if (scenarioStr == null || param == null) {
            return context;
        }
        applyCryptoForScenario(scenarioStr, param, this::decryptIfPresent);
        return context;
    }

    private Object deserializeContextByScenario(String scenarioStr, String contextJson) {
        if (StringUtils.isBlank(contextJson) || StringUtils.isBlank(scenarioStr)) {
            return contextJson;
        }
        try {
            PreCheckScenario scenario = PreCheckScenario.valueOf(scenarioStr);
            return switch (scenario) {
                case CREATE_OB_CLUSTER -> JsonUtils.fromJson(contextJson, CreateObClusterParam.class);
                case UPGRADE_OB_CLUSTER -> JsonUtils.fromJson(contextJson, UpgradeObClusterParam.class);
                case CREATE_BINLOG_CLUSTER -> JsonUtils.fromJson(contextJson, CreateBinlogClusterRequest.class);
                case MOVE_OUT_OBPROXY_CLUSTER -> JsonUtils.fromJson(contextJson, ObproxyMoveOutParam.class);
                default -> contextJson;
            };
        } catch (IllegalArgumentException e) {
            log.error("Invalid scenario: {}", scenarioStr, e);
            return contextJson;
        } catch (Exception e) {
            log.error("Failed to deserialize context for scenario: {}", scenarioStr, e);
            return contextJson;
        }
    }

    private static void applyCrypto(CreateObClusterParam param, Function<String, String> crypto) {
        param.setPassword(crypto.apply(param.getPassword()));
        if (param.getPrimaryClusterInfo() != null) {
            param.getPrimaryClusterInfo().setRootSysPassword(
                    crypto.apply(param.getPrimaryClusterInfo().getRootSysPassword()));
        }
        param.setObproxyUserPassword(crypto.apply(param.getObproxyUserPassword()));
    }

    private static void applyCrypto(CreateBinlogClusterRequest param, Function<String, String> crypto) {
        param.setPassword(crypto.apply(param.getPassword()));
    }

    private <T> String serializeWithCrypto(T request, PreCheckScenario scenario,
            Function<String, String> crypto) {
        ScenarioCryptoHandler handler = SCENARIO_CRYPTO_HANDLERS.get(scenario);
        if (handler == null || !handler.type().isInstance(request)) {
            return null;
        }
        Object copy = cloneParam(request, handler.type());
        if (copy == null) {
            return null;
        }
        handler.apply(copy, crypto);
        return JsonUtils.unsafeToJson(copy);
    }

    private <T> T cloneParam(T request, Class<?> type) {
        String json = JsonUtils.unsafeToJson(request);
        if (StringUtils.isBlank(json)) {
            log.warn("Failed to clone precheck request, json is blank, type: {}", type.getName());
            return null;
        }
        T copy = (T) JsonUtils.fromJson(json, type);
        if (copy == null) {
            log.warn("Failed to clone precheck request, type: {}", type.getName());
        }
        return copy;
    }

    private void applyCryptoForScenario(String scenarioStr, Object param, Function<String, String> crypto) {
        if (scenarioStr == null || param == null) {
            return;
        }
        try {
            PreCheckScenario scenario = PreCheckScenario.valueOf(scenarioStr);
            ScenarioCryptoHandler handler = SCENARIO_CRYPTO_HANDLERS.get(scenario);
            if (handler != null && handler.type().isInstance(param)) {
                handler.apply(param, crypto);
            }
        } catch (IllegalArgumentException e) {
            log.error("Invalid scenario: {}", scenarioStr, e);
        }
    }

    private String encryptIfPresent(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            return Encryptors.caesarBase64().encrypt(value);
        } catch (Exception e) {
            log.warn("Failed to encrypt precheck sensitive field, keep original", e);
            return value;
        }
    }

    private String decryptIfPresent(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            return Encryptors.caesarBase64().decrypt(value);
        } catch (Exception e) {
            log.warn("Failed to decrypt precheck sensitive field, keep original", e);
            return value;
        }
    }

    private static Map<PreCheckScenario, ScenarioCryptoHandler> buildScenarioHandlers() {
        Map<PreCheckScenario, ScenarioCryptoHandler> handlers = new HashMap<>();
        handlers.put(PreCheckScenario.CREATE_OB_CLUSTER,
                new ScenarioCryptoHandler(CreateObClusterParam.class,
                        (param, crypto) -> applyCrypto((CreateObClusterParam) param, crypto)));
        handlers.put(PreCheckScenario.CREATE_BINLOG_CLUSTER,
                new ScenarioCryptoHandler(CreateBinlogClusterRequest.class,
                        (param, crypto) -> applyCrypto((CreateBinlogClusterRequest) param, crypto)));
        return handlers;
    }

    private static class ScenarioCryptoHandler {
        private final Class<?> type;
        private final BiConsumer<Object, Function<String, String>> applier;

        private ScenarioCryptoHandler(Class<?> type, BiConsumer<Object, Function<String, String>> applier) {
            this.type = type;
            this.applier = applier;
        }

        private Class<?> type() {
            return type;
        }

        private void apply(Object param, Function<String, String> crypto) {
            applier.accept(param, crypto);
        }
    }

    @Override
    public PreCheckResponse moveOutObproxyClusterPreCheck(ObproxyMoveOutParam param, Long clusterId) {
        return doPreCheckByScenario(PreCheckScenario.MOVE_OUT_OBPROXY_CLUSTER, param, clusterId);
    }
}
