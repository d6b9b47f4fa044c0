/*
 * Stores and reads back pre-check context rows through PreCheckContextRepository, one row per
 * check ID. saveContext turns any request object into JSON and passes it to saveContextJson. That
 * method adds the current user ID and the scenario name, then writes the row and flushes it at
 * once. Later calls change the same row by check ID (context, task ID) or by task ID (success
 * flag). getPreCheckContext rebuilds a PreCheckContext from the stored row and parses the JSON
 * back into a typed parameter object picked by the scenario name.
 */
package com.veldevel.ocp.service.precheck.dao;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckContextEntity;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckContextRepository;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckScenario;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 预检查上下文管理器
 * <p>
 * 负责预检查上下文的持久化操作，包括：
 * - 保存预检查上下文
 * - 更新预检查上下文
 * - 删除预检查上下文
 * </p>
 */
@Repository
@Slf4j
public class PreCheckContextDaoManager {

    private final PreCheckContextRepository preCheckContextRepository;
    /**
     * Supplies the user ID written by saveContextJson; save and the update methods never read it.
     */
    private final AuthenticationFacade authenticationFacade;

    /**
     * 构造函数
     * @param preCheckContextRepository 预检查上下文仓库
     * @param authenticationFacade 认证门面
     */
    @Autowired
    public PreCheckContextDaoManager(PreCheckContextRepository preCheckContextRepository,
                                     AuthenticationFacade authenticationFacade) {
        this.preCheckContextRepository = preCheckContextRepository;
        this.authenticationFacade = authenticationFacade;
    }

    /**
     * 根据检查ID查找预检查上下文
     *
     * @param checkId 预检查ID
     * @return 预检查上下文Entity
     */
    public Optional<PreCheckContextEntity> findByCheckId(String checkId) {
        return preCheckContextRepository.findByCheckId(checkId);
    }

    /**
     * 保存预检查上下文
     * @param entity 预检查上下文实体
     * @return 保存后的预检查上下文实体
     */
    @Transactional
    public PreCheckContextEntity save(PreCheckContextEntity entity) {
        // saveAndFlush writes the row now rather than at commit, so a failing insert surfaces
        // inside this call.
        return preCheckContextRepository.saveAndFlush(entity);
    }

    /**
     * 保存预检查上下文
     * @param request 请求对象
     * @param scenario 预检查场景
     * @param checkId 检查ID
     * @param objectId 业务对象ID（如clusterId）
     * @param <T> 请求类型
     */
    @Transactional
    public <T> void saveContext(T request,
                                PreCheckScenario scenario, String checkId, Long objectId) {
        // getPreCheckContext later parses this JSON with the class mapped to the stored scenario,
        // so a request of a different class comes back as the raw string or as a different object.
        String contextJson = JsonUtils.toJsonString(request);
        saveContextJson(contextJson, scenario, checkId, objectId);
    }

    /**
     * 保存预检查上下文
     * 直接接收JSON字符串，避免重复序列化
     *
     * @param contextJson 上下文JSON字符串
     * @param scenario 预检查场景
     * @param checkId 检查ID
     * @param objectId 业务对象ID（如clusterId）
     */
    @Transactional
    public void saveContextJson(String contextJson,
                                PreCheckScenario scenario, String checkId, Long objectId) {
        // The owning user is read from the current authentication context at save time, not passed
        // in by the caller.
        Long userId = authenticationFacade.currentUserId();
        // scenario.name() fails on a null scenario; storing the enum name is what lets
        // deserializeContextByScenario map it back with valueOf.
        PreCheckContextEntity contextEntity = PreCheckContextEntity.builder()
                                                                   .scenario(scenario.name())
                                                                   .userId(userId)
                                                                   .checkId(checkId)
                                                                   .objectId(objectId)
                                                                   .context(contextJson)
                                                                   .build();
        // The row is flushed at once, so later updateContext or updateTaskId calls in the same
        // flow can find it by check ID.
        preCheckContextRepository.saveAndFlush(contextEntity);
    }

    /**
     * 更新预检查上下文
     * @param checkId 检查ID
     * @param context JSON格式的上下文
     */
    @Transactional
    public void updateContext(String checkId, String context) {
        // Bulk update by check ID; the new JSON replaces the stored string as given and is not
        // checked against the scenario.
        preCheckContextRepository.updateContext(checkId, context);
    }

    /**
     * 更新任务ID
     * @param checkId 检查ID
     * @param taskId 任务ID
     */
    @Transactional
    public void updateTaskId(String checkId, Long taskId) {
        preCheckContextRepository.updateTaskId(checkId, taskId);
    }

    /**
     * 根据任务ID更新任务执行结果
     * @param taskId 任务ID
     * @param isTaskSuccess 任务是否成功
     */
    @Transactional
    public void updateTaskSuccessByTaskId(Long taskId, Boolean isTaskSuccess) {
        // Matches on task ID, not check ID, so it only reaches rows that updateTaskId has already
        // linked to the task.
        preCheckContextRepository.updateTaskSuccessByTaskId(taskId, isTaskSuccess);
    }

    /**
     * 删除预检查上下文
     * @param checkId 检查ID
     */
    @Transactional
    public void deleteByCheckId(String checkId) {
        preCheckContextRepository.deleteByCheckId(checkId);
    }

    /**
     * 删除预检查上下文
     * @param entity 预检查上下文实体
     */
    @Transactional
    public void delete(PreCheckContextEntity entity) {
        preCheckContextRepository.delete(entity);
    }

    /**
     * 根据检查ID获取预检查上下文
     *
     * @param checkId 预检查ID
     * @return 预检查上下文
     */
    public PreCheckContext getPreCheckContext(String checkId) {
        Optional<PreCheckContextEntity> entityOpt = findByCheckId(checkId);
        // A missing row yields an empty PreCheckContext rather than null.
        if (!entityOpt.isPresent()) {
            return new PreCheckContext();
        }

        PreCheckContextEntity entity = entityOpt.get();
        PreCheckContext context = new PreCheckContext();

        // 设置场景
        String scenarioStr = entity.getScenario();
        context.put("scenario", scenarioStr);
        // objectId is exposed under the key clusterId whatever the scenario.
        context.put("clusterId", entity.getObjectId());

        // 根据场景反序列化上下文
        Object param = deserializeContextByScenario(scenarioStr, entity.getContext());
        // The value can be null (empty JSON), a typed parameter object, or the raw JSON string
        // when the scenario is unknown or parsing failed.
        context.put("context", param);

        return context;
    }

    /**
     * 根据场景反序列化上下文
     *
     * @param scenarioStr 场景字符串
     * @param contextJson 上下文JSON
     * @return 反序列化后的上下文对象
     */
    private Object deserializeContextByScenario(String scenarioStr, String contextJson) {
        // Null or empty JSON returns null before the scenario is parsed, so an invalid scenario
        // name then produces only this warning.
        if (contextJson == null || contextJson.isEmpty()) {
            log.warn("Context JSON is empty for scenario: {}", scenarioStr);
            return null;
        }

        try {
            // valueOf throws IllegalArgumentException for a name that is not a PreCheckScenario
            // constant, caught below. A null name throws NullPointerException, which falls to the
            // generic catch.
            PreCheckScenario scenario = PreCheckScenario.valueOf(scenarioStr);
            switch (scenario) {
                case CREATE_OB_CLUSTER:
                    return JsonUtils.fromJson(contextJson, CreateObClusterParam.class);
                case UPGRADE_OB_CLUSTER:
                    return JsonUtils.fromJson(contextJson, UpgradeObClusterParam.class);
                case CREATE_BINLOG_CLUSTER:
                    return JsonUtils.fromJson(contextJson, CreateBinlogClusterRequest.class);
                default:
                    // Reached for scenarios that exist in the enum but have no parameter class
                    // mapped here.
                    log.warn("Unknown scenario: {}, returning raw JSON string", scenarioStr);
                    return contextJson;
            }
        } catch (IllegalArgumentException e) {
            log.error("Invalid scenario: {}", scenarioStr, e);
            return contextJson;
        } catch (Exception e) {
            // Any parse failure falls back to the raw JSON string, so callers must cope with a
            // String where they expect a typed object.
            log.error("Failed to deserialize context for scenario: {}", scenarioStr, e);
            return contextJson;
        }
    }
}
