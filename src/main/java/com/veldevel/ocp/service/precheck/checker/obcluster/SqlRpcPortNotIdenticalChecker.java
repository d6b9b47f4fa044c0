/*
 * Registers the item that checks the SQL and RPC ports differ, with no dependencies, synchronous
 * execution, a 30-second default timeout and FAILED as the unpass status.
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
 * Check SQL and RPC ports are not identical
 * Does not support async execution; currently always passes
 */
@Slf4j
@Component
public class SqlRpcPortNotIdenticalChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.SQL_RPC_PORT_NOT_IDENTICAL.getKey();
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
        log.info("start SqlRpcPortNotIdenticalChecker");
        // Neither port is read from the context, so even identical ports pass here.
        return PreCheckExecuteResult.passedResult();
    }
}
