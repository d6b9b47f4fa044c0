/*
 * Registers the SQL port occupied item under its key, with no dependencies, synchronous execution,
 * a 30-second default timeout and FAILED as the unpass status.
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
 * Check SQL port occupied
 * Does not support async execution; currently always passes
 */
@Slf4j
@Component
public class SqlPortOccupiedChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.SQL_PORT_OCCUPIED.getKey();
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
        log.info("start SqlPortOccupiedChecker");
        // The context is never read, so this item cannot fail whatever the request contains.
        return PreCheckExecuteResult.passedResult();
    }
}
