/*
 * Runs a precheck by turning a scenario into check item instances, recording them under a checkId
 * and executing them. Items are split into synchronous and asynchronous groups, and
 * DependencyResolver orders each group into dependency levels. A response listing every item as
 * PENDING is built first, then synchronous results are merged into it. Asynchronous items are
 * handed to the executor and stay PENDING in the returned response. A retry reloads the stored
 * items for the checkId instead of asking the registry and factory again.
 */
package com.veldevel.ocp.service.precheck;

import com.veldevel.ocp.service.precheck.common.DependencyResolver;
import com.veldevel.ocp.service.precheck.common.PreCheckI18nUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckItemFactory;
import com.veldevel.ocp.service.precheck.common.PreCheckItemRegistry;
import com.veldevel.ocp.service.precheck.dao.PreCheckContextDaoManager;
import com.veldevel.ocp.service.precheck.dao.PreCheckStatusDaoManager;
import com.veldevel.ocp.service.precheck.executor.CheckItemExecutor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;
import com.veldevel.ocp.service.precheck.model.PreCheckScenario;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 预检查引擎，负责整体协调和调度
 */
@Slf4j
@Service
public class PreCheckEngine {
    
    @Autowired
    private PreCheckItemRegistry itemRegistry;
    
    @Autowired
    private DependencyResolver dependencyResolver;
    
    @Autowired
    private CheckItemExecutor checkItemExecutor;
    
    @Autowired
    private PreCheckItemFactory itemFactory;
    
    /**
     * Per-checkId item records: doPreCheckByScenario writes them before anything runs, and
     * retryPreCheckWithContext reads items back from them by key.
     */
    @Autowired
    private PreCheckStatusDaoManager statusDaoManager;

    @Autowired
    private PreCheckContextDaoManager contextDaoManager;
    
    /**
     * 执行预检查
     * @param scenario 预检查场景
     * @param checkId 检查ID
     * @param context 预检查上下文
     * @return 预检查响应
     */
    public PreCheckResponse doPreCheckByScenario(PreCheckScenario scenario, String checkId, PreCheckContext context) {
        log.info("Start to execute precheck, scenario: {}, checkId: {}", scenario, checkId);
        
        // Any exception from lookup, record creation or synchronous execution is logged and
        // rethrown as a RuntimeException carrying the cause's message, so callers see one
        // unchecked type.
        try {
            // 1. 获取预检查项
            List<String> itemKeys = itemRegistry.getCheckItems(scenario);
            
            // 2. 获取预检查项实例
            List<PreCheckItem> items = getCheckItemInstances(itemKeys);
            
            // Records are created before execution starts, so they exist for every item even if
            // execution later throws.
            statusDaoManager.initializeCheckItems(checkId, items);

            return executeCheckItems(checkId, items, context, scenario);
        } catch (Exception e) {
            log.error("Execute precheck failed, scenario: {}, checkId: {}", scenario, checkId, e);
            throw new RuntimeException("Execute precheck failed: " + e.getMessage(), e);
        }
    }

    /**
     * 重试预检查(携带上下文)
     * @param checkId 检查ID
     * @param itemKeys 预检查项
     * @param context 预检查上下文
     * @return 预检查结果
     */
    public PreCheckResponse retryPreCheckWithContext(String checkId, List<String> itemKeys, PreCheckContext context) {
        log.info("Start to retry precheck with context, checkId: {}, itemKeys: {}", checkId, itemKeys);
        try {
            
            // 获取预检查项实例
            List<PreCheckItem> items = statusDaoManager.getCheckItemsByKeys(checkId, itemKeys);
            // Scenario is passed as null, so the retry response carries no scenario name.
            return executeCheckItems(checkId, items, context, null);
        } catch (Exception e) {
            log.error("retry precheck item failed，checkId: {}, itemKeys: {}", checkId, itemKeys, e);
            throw new RuntimeException("retry precheck item failed: " + e.getMessage(), e);
        }
    }

    
    /**
     * 执行检查项
     */
    private PreCheckResponse executeCheckItems(String checkId, List<PreCheckItem> items, PreCheckContext context, PreCheckScenario scenario) {
        // 1. 分离同步和异步检查项
        List<PreCheckItem> syncItems = items.stream()
                .filter(item -> !item.isAsync())
                .collect(Collectors.toList());
        // Both filters test the same flag, so every item lands in exactly one of the two groups.
        List<PreCheckItem> asyncItems = items.stream()
                .filter(PreCheckItem::isAsync)
                .collect(Collectors.toList());
        
        // 2. 解析所有检查项的依赖关系
        List<List<PreCheckItem>> syncLevels = dependencyResolver.resolveDependencies(syncItems);
        // Each group is levelled on its own, so the resolver only ever sees items of one group at
        // a time.
        List<List<PreCheckItem>> asyncLevels = dependencyResolver.resolveDependencies(asyncItems);
        
        // 3. 初始化响应(返回待执行的检查项状态)
        PreCheckResponse response = createPreCheckResponse(checkId, syncLevels, asyncLevels, scenario);
        
        // 4. 执行同步检查项
        List<PreCheckExecuteResult> syncResults = null;
        // syncResults stays null when there are no synchronous items, and the merge is skipped in
        // that case instead of running on a null list.
        if (!syncLevels.isEmpty()) {
           syncResults = checkItemExecutor.executeSyncCheckItems(checkId, syncLevels, context);
           updateResponseResults(response, syncResults);
        }
        
        // 5. 执行异步检查项
        if (!asyncLevels.isEmpty()) {
            // Async results are not merged here, so their entries in the returned response keep
            // PENDING and the localized name set at creation.
            checkItemExecutor.executeAsyncCheckItems(checkId, asyncLevels, context);
        }
        
        return response;
    }

    /**
     * 更新响应结果
     */
    private void updateResponseResults(PreCheckResponse response, List<PreCheckExecuteResult> results) {
        // Collectors.toMap throws IllegalStateException if two results share a key. For example,
        // results for keys A and B update the A and B entries, while an entry C with no result
        // keeps PENDING and no item name.
        Map<String, PreCheckExecuteResult> resultMap = results.stream()
                .collect(Collectors.toMap(PreCheckExecuteResult::getItemKey, result -> result));

        for (PreCheckExecuteResult responseItemResult : response.getSyncCheckItems()) {
            PreCheckExecuteResult acctualResult = resultMap.get(responseItemResult.getItemKey());
            if (acctualResult != null) {
                responseItemResult.setItemName(acctualResult.getItemName());
                responseItemResult.setStatus(acctualResult.getStatus());
                responseItemResult.setFailedCauseList(acctualResult.getFailedCauseList());
            }
        }
    }
    
    
    /**
     * 获取预检查项实例
     */
    private List<PreCheckItem> getCheckItemInstances(List<String> itemNames) {
        // Keys map to instances one to one in registry order, and that order is what gets recorded
        // and then split into groups.
        return itemNames.stream()
                .map(itemFactory::getCheckItem)
                .collect(Collectors.toList());
    }
    
    /**
     * 创建预检查响应
     */
    private PreCheckResponse createPreCheckResponse(String checkId, 
            List<List<PreCheckItem>> syncLevels, 
            List<List<PreCheckItem>> asyncLevels, PreCheckScenario scenario) {
        PreCheckResponse response = new PreCheckResponse();
        response.setCheckId(checkId);
        if (scenario != null) {
            response.setScenario(scenario.name());
        }

        // 同步检查项
        List<PreCheckExecuteResult> syncCheckItems = new ArrayList<>();
        // Levels are flattened in order, so entries appear level by level; levels [[A],[B,C]] give
        // entries A, B, C.
        for (List<PreCheckItem> level : syncLevels) {
            for (PreCheckItem item : level) {
                // Sync entries get no item name here; it is copied from the executor result in
                // updateResponseResults.
                PreCheckExecuteResult result = PreCheckExecuteResult.builder()
                        .itemKey(item.getItemKey())
                        .status(PreCheckStatus.PENDING)
                        .build();
                syncCheckItems.add(result);
            }
        }
        response.setSyncCheckItems(syncCheckItems);
        
        // 异步检查项
        List<PreCheckExecuteResult> asyncCheckItems = new ArrayList<>();
        for (List<PreCheckItem> level : asyncLevels) {
            for (PreCheckItem item : level) {
                // Async entries get their localized name now, because no later merge fills it in.
                PreCheckExecuteResult result = PreCheckExecuteResult.builder()
                        .itemKey(item.getItemKey())
                        .itemName(PreCheckI18nUtils.getLocalizedItemName(item.getItemKey()))
                        .status(PreCheckStatus.PENDING)
                        .build();
                asyncCheckItems.add(result);
            }
        }
        response.setAsyncCheckItems(asyncCheckItems);
        
        return response;
    }
}
