/*
 * Registers the OS user existence item under OS_USER_EXISTENCE as a synchronous check with no
 * dependencies. Its execute only logs and returns a passed result. The context is never read, so
 * every call passes whatever the request holds. The declared 30-second timeout and FAILED status
 * are returned to callers, but execute never uses them.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 操作系统用户存在检查器
 * 当前直接返回通过
 */
@Slf4j
@Component
public class OsUserExistenceChecker implements PreCheckItem {


    /**
     * 获取检查项Key
     *
     * @return 检查项Key
     */
    @Override
    public String getItemKey() {
        return PreCheckItemKey.OS_USER_EXISTENCE.getKey();
    }

    /**
     * 获取依赖的检查项Key列表
     *
     * @return 依赖的检查项Key列表
     */
    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    /**
     * 是否为异步检查项
     * 同步执行
     *
     * @return 固定返回false
     */
    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        return 30;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start OsUserExistenceChecker");
        // Logging is the only side effect, so every call passes.
        return PreCheckExecuteResult.passedResult();
    }
}
