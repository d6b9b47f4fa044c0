package com.veldevel.ocp.service.precheck.executor;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckCommonHelper;
import com.veldevel.ocp.service.precheck.common.PreCheckI18nUtils;
import com.veldevel.ocp.service.precheck.dao.PreCheckStatusDaoManager;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 检查项执行器
 * 负责执行预检查项，支持同步和异步执行两种方式
 * 包含超时控制机制，防止检查项执行时间过长
 */
@Slf4j
@Component
public class CheckItemExecutor {

    @Autowired
    private PreCheckStatusDaoManager statusDaoManager;

    /**
     * 同步操作专用线程池
     */
    @Autowired
    @Qualifier("precheckSyncExecutor")
    private ThreadPoolTaskExecutor syncExecutor;

    /**
     * 异步操作专用线程池
     */
    @Autowired
    @Qualifier("precheckAsyncExecutor")
    private ThreadPoolTaskExecutor asyncExecutor;

    /**
     * 按层级串行执行同步检查项
     * 层级间按顺序串行执行，层级内并行执行
     *
     * @param checkId 预检查ID
     * @param levels 按层级分组的检查项
     * @param context 预检查上下文
     * @return 检查结果列表
     */
    public List<PreCheckExecuteResult> executeSyncCheckItems(String checkId, List<List<PreCheckItem>> levels, PreCheckContext context) {
        log.info("start execute sync check items, checkId: {}, level count: {}", checkId, levels.size());

        List<PreCheckExecuteResult> allResults = new ArrayList<>();

        // 遍历每一层级，层级之间从层级1开始串行执行
        for (int levelIndex = 0; levelIndex < levels.size(); levelIndex++) {
            // Level n+1 starts only after every item of level n has finished or timed out. A
            // dependency must therefore sit in an earlier level to be seen as FAILED. Items within
            // one level run at once and may see each other as PENDING or RUNNING.
            List<PreCheckItem> level = levels.get(levelIndex);
            log.debug("execute sync check items, checkId: {}, level index: {}, item count: {}",
                     checkId, levelIndex + 1, level.size());

            // 捕获当前线程的 Locale
            Locale currentLocale = LocaleContextHolder.getLocale();

            // 层级内的检查项并行执行
            List<CompletableFuture<PreCheckExecuteResult>> futures = level.stream()
                    .map(item -> {
                        // orTimeout only completes the future exceptionally. The task keeps
                        // running on its pool thread and still writes its own status to the
                        // database when it finishes.
                        int timeoutSeconds = item.getTimeoutSeconds();
                        return CompletableFuture.supplyAsync(() -> {
                            // LocaleContextHolder is thread-local, so the locale is captured on
                            // the calling thread and set here. Without it, messages would be
                            // localized with the pool thread's own locale.
                            try {
                                // 在新线程中设置 Locale
                                LocaleContextHolder.setLocale(currentLocale);
                                return executeSingleCheckItem(checkId, item, context);
                            } finally {
                                // 清理 ThreadLocal，避免内存泄漏
                                LocaleContextHolder.resetLocaleContext();
                            }
                        }, syncExecutor)
                        .orTimeout(timeoutSeconds, TimeUnit.SECONDS)
                        .exceptionally(ex -> {
                            // 判断是否是超时导致的异常
                            if (isTimeoutException(ex)) {
                                log.error("check item timeout, checkId: {}, itemKey: {}, timeout: {}s",
                                        checkId, item.getItemKey(), timeoutSeconds);

                                // On this path the timeout result is returned to the caller but
                                // not written here. The stored row stays as the still-running task
                                // leaves it.
                                return createLocalizedTimeoutResult(item.getItemKey(), timeoutSeconds);
                            } else {
                                // 其他异常继续抛出
                                if (ex instanceof RuntimeException) {
                                    // Anything other than a timeout is rethrown, such as a failure
                                    // in the RUNNING update or the dependency lookup, which sit
                                    // outside the item's try block. join below then throws, and
                                    // later levels are not run.
                                    throw (RuntimeException) ex;
                                }
                                throw new RuntimeException(ex);
                            }
                        });
                    })
                    .toList();

            // 等待当前层级的所有检查项完成
            List<PreCheckExecuteResult> levelResults = futures.stream()
                    .map(CompletableFuture::join)
                    .toList();

            // Results are appended level by level, and within a level in item order, not in
            // completion order.
            allResults.addAll(levelResults);

            log.debug("sync check items executed, checkId: {}, level index: {}", checkId, levelIndex + 1);
        }

        log.info("sync check items executed, checkId: {}", checkId);
        return allResults;
    }

    /**
     * 按层级异步执行异步检查项
     * 层级间按顺序串行执行，层级内并行执行
     *
     * @param checkId 预检查ID
     * @param levels 按层级分组的检查项
     * @param context 预检查上下文
     */
    public void executeAsyncCheckItems(String checkId, List<List<PreCheckItem>> levels, PreCheckContext context) {
        log.info("start execute async check items, checkId: {}, level count: {}", checkId, levels.size());

        // 捕获当前线程的 Locale
        Locale currentLocale = LocaleContextHolder.getLocale();

        // 在后台异步执行
        CompletableFuture.runAsync(() -> {
            // The method returns at once and the caller gets no handle. Any failure below is only
            // logged.
            try {
                LocaleContextHolder.setLocale(currentLocale);

                // 按层级串行执行
                for (int levelIndex = 0; levelIndex < levels.size(); levelIndex++) {
                    List<PreCheckItem> level = levels.get(levelIndex);
                    log.debug("execute async check items, checkId: {}, level index: {}, item count: {}",
                             checkId, levelIndex + 1, level.size());

                    // 层级内并行执行异步检查项
                    List<CompletableFuture<Void>> futures = level.stream()
                            .map(item -> {
                                int timeoutSeconds = item.getTimeoutSeconds();
                                return CompletableFuture.runAsync(() -> {
                                    try {
                                        LocaleContextHolder.setLocale(currentLocale);
                                        executeSingleCheckItem(checkId, item, context);
                                    } finally {
                                        LocaleContextHolder.resetLocaleContext();
                                    }
                                }, asyncExecutor)
                                .orTimeout(timeoutSeconds, TimeUnit.SECONDS)
                                .exceptionally(ex -> {
                                    // 判断是否是超时导致的异常
                                    if (isTimeoutException(ex)) {
                                        log.error("check item timeout, checkId: {}, itemKey: {}, timeout: {}s",
                                                checkId, item.getItemKey(), timeoutSeconds);

                                        PreCheckExecuteResult timeoutResult = createLocalizedTimeoutResult(item.getItemKey(), timeoutSeconds);

                                        // Unlike the sync path, the timeout result is persisted
                                        // here because no caller receives it. A task that finishes
                                        // later can still overwrite it.
                                        statusDaoManager.updateCheckItemResult(checkId, item.getItemKey(), timeoutResult);

                                        // Returning null completes the future normally, so a
                                        // timeout does not fail the allOf join below.
                                        return null;
                                    } else {
                                        // 其他异常继续抛出
                                        if (ex instanceof RuntimeException) {
                                            throw (RuntimeException) ex;
                                        }
                                        throw new RuntimeException(ex);
                                    }
                                });
                            })
                            .toList();

                    // 等待当前层级的所有异步检查项完成
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

                    log.debug("async check items executed, checkId: {}, level index: {}", checkId, levelIndex + 1);
                }

                log.info("async check items executed, checkId: {}", checkId);
            } catch (Exception e) {
                // A non-timeout failure in any item fails the allOf join and stops the remaining
                // levels. It is logged here and goes no further.
                log.error("execute async check items failed, checkId: {}", checkId, e);
            } finally {
                // Resets this outer pool thread's locale so it does not carry over to the next
                // task run on that thread.
                LocaleContextHolder.resetLocaleContext();
            }
        }, asyncExecutor);
    }

    /**
     * 执行单个检查项
     *
     * @param checkId 预检查ID
     * @param item 检查项
     * @param context 预检查上下文
     * @return 检查结果
     */
    public PreCheckExecuteResult executeSingleCheckItem(String checkId, PreCheckItem item, PreCheckContext context) {
        String itemKey = item.getItemKey();
        log.info("start execute check item, checkId: {}, itemKey: {}", checkId, itemKey);

        // 更新状态为RUNNING
        statusDaoManager.findByCheckIdAndItemKey(checkId, itemKey)
                .ifPresent(entity -> {
                    // valueOf throws for an unrecognised stored status. This lies outside the try
                    // below, so it propagates instead of becoming a FAILED result.
                    PreCheckStatus currentStatus = PreCheckStatus.valueOf(entity.getStatus());
                    if (currentStatus != PreCheckStatus.RUNNING) {
                        log.info("check item started, update status to RUNNING, checkId: {}, itemKey: {}, original status: {}",
                                checkId, itemKey, currentStatus);
                        // Passing null causes clears any left from an earlier run. If the row is
                        // missing, the update is skipped, yet the item still executes.
                        statusDaoManager.updateStatus(checkId, itemKey, PreCheckStatus.RUNNING, null);
                    }
                });

        // 检查依赖项
        String failedDependencyKey = statusDaoManager.getFailedDependencyKey(checkId, item);
        // The dependency check runs after the RUNNING update, so a skipped item shows RUNNING
        // before it turns FAILED.
        if (failedDependencyKey != null) {
            log.warn("check item skipped, dependency check failed, checkId: {}, itemKey: {}, failedDependencyFailed: {}",
                    checkId, itemKey, failedDependencyKey);

            // A skip is stored as FAILED with a dependency cause, so items that depend on this one
            // are skipped in turn.
            PreCheckExecuteResult skippedResult = createLocalizedSkippedResult(itemKey, failedDependencyKey);

            statusDaoManager.updateCheckItemResult(checkId, itemKey, skippedResult);

            return skippedResult;
        }

        try {
            // 执行检查
            PreCheckExecuteResult result = item.execute(context);
            // The key is set from the item whatever the check returned. A null result throws here
            // and becomes an error result.
            result.setItemKey(itemKey);

            // 设置本地化的消息
            PreCheckI18nUtils.setLocalizedResult(result);

            // 更新检查项状态到数据库
            statusDaoManager.updateCheckItemResult(checkId, itemKey, result);

            log.info("check item executed, checkId: {}, itemKey: {}, status: {}",
                    checkId, itemKey, result.getStatus());

            return result;
        } catch (Exception e) {
            // Failures from the check, from localization or from the status update all land here.
            // If the update itself failed, the update below is attempted again and may throw out
            // of this method.
            log.error("execute check item failed, checkId: {}, itemKey: {}", checkId, itemKey, e);

            PreCheckExecuteResult errorResult = createLocalizedErrorResult(itemKey, e);

            statusDaoManager.updateCheckItemResult(checkId, itemKey, errorResult);

            return errorResult;
        }
    }

    /**
     * 创建本地化的错误结果
     *
     * @param itemKey 检查项key
     * @param e 异常信息
     * @return 本地化的错误结果
     */
    private PreCheckExecuteResult createLocalizedErrorResult(String itemKey, Exception e) {
        // e.getMessage() may be null; the cause is built with it as it is.
        PreCheckExecuteResult result = PreCheckExecuteResult.builder()
                .itemKey(itemKey)
                .status(PreCheckStatus.FAILED)
                .failedCauseList(Collections.singletonList(
                    FailedCauseUtils.buildFailedCause(
                        ErrorCodes.PRECHECK_COMMON_UNEXPECTED,
                        e.getMessage()
                    )
                ))
                .build();

        PreCheckI18nUtils.setLocalizedResult(result);

        return result;
    }

    /**
     * 创建本地化的跳过结果
     * 用于依赖项检查失败时
     *
     * @param itemKey 检查项key
     * @param failedDependencyKey 失败的依赖项key
     * @return 本地化的跳过结果
     */
    private PreCheckExecuteResult createLocalizedSkippedResult(String itemKey, String failedDependencyKey) {
        // 获取失败依赖项的本地化显示名称
        String failedDependencyName = PreCheckI18nUtils.getLocalizedItemName(failedDependencyKey);

        PreCheckExecuteResult result = PreCheckExecuteResult.builder()
                .itemKey(itemKey)
                .status(PreCheckStatus.FAILED)
                .failedCauseList(Collections.singletonList(
                    FailedCauseUtils.buildFailedCause(
                        ErrorCodes.PRECHECK_DEPENDENCY_FAILED,
                        failedDependencyName
                    )
                ))
                .build();

        PreCheckI18nUtils.setLocalizedResult(result);

        return result;
    }

    /**
     * 创建本地化的超时结果
     * 针对超时情况的特化RESULT
     *
     * @param itemKey 检查项key
     * @param timeoutSeconds 超时时间（秒）
     * @return 本地化的超时结果
     */
    private PreCheckExecuteResult createLocalizedTimeoutResult(String itemKey, int timeoutSeconds) {
        // The timeout in seconds fills the cause text. The suggestion gets the property key built
        // for this item.
        Object[] causeArgs = new Object[]{timeoutSeconds};
        String timeoutPropertyKey = PreCheckCommonHelper.buildTimeoutPropertyKey(itemKey);
        Object[] suggestionArgs = new Object[]{timeoutPropertyKey};

        PreCheckExecuteResult result = PreCheckExecuteResult.builder()
                .itemKey(itemKey)
                .status(PreCheckStatus.FAILED)
                .failedCauseList(Collections.singletonList(
                    FailedCauseUtils.buildFailedCauseWithSuggestionArgs(
                        ErrorCodes.PRECHECK_ITEM_TIMEOUT,
                        causeArgs,
                        suggestionArgs
                    )
                ))
                .build();

        PreCheckI18nUtils.setLocalizedResult(result);

        return result;
    }

    /**
     * 判断异常是否是超时导致的
     * 递归检查异常链，查找 TimeoutException
     *
     * @param ex 异常对象
     * @return 如果是超时导致的异常返回true，否则返回false
     */
    private boolean isTimeoutException(Throwable ex) {
        // Recursion stops when the cause chain runs out.
        if (ex == null) {
            return false;
        }

        // 如果当前异常就是 TimeoutException
        if (ex instanceof TimeoutException) {
            return true;
        }

        // 如果是 CompletionException 或 RuntimeException，检查 cause
        if (ex instanceof CompletionException || ex instanceof RuntimeException) {
            Throwable cause = ex.getCause();
            return isTimeoutException(cause);
        }

        return false;
    }
}
