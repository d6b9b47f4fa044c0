/*
 * Registers the log disk size item, whose execute only logs and returns a passed result without
 * reading the context. Its FAILED unpass status and 30-second timeout therefore never change the
 * outcome of this code.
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
 * Log disk size check item; currently always passes.
 */
@Slf4j
@Component
public class LogDiskSizeChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.LOG_DISK_SIZE.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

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
        log.info("start LogDiskSizeChecker");
        // The result is passed for any context, even null, because the context is never
        // dereferenced.
        return PreCheckExecuteResult.passedResult();
    }

}
