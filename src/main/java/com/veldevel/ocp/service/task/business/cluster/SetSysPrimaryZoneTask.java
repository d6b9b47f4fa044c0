/*
 * Changes the primary zone of the sys tenant to the PRIMARY_ZONE value from the context. It uses a
 * tenant operator built from the root connect properties. Rollback only logs, so the new primary
 * zone is left in place.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.task.util.ConnectPropertyUtils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SetSysPrimaryZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Set sys primary zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        String primaryZone = ContextUtils.getContextValue(c, ContextKey.PRIMARY_ZONE);
        // StringUtils.isNotEmpty treats null and "" alike. Either one skips the change, so no
        // operator or connection is created and the task still succeeds.
        if (StringUtils.isNotEmpty(primaryZone)) {
            TenantOperator operator = getTenantOperator(c);
            operator.modifyPrimaryZone("sys", primaryZone);
        } else {
            log.info("input primary zone is empty.");
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

    private TenantOperator getTenantOperator(Context context) {
        ConnectProperties connectProperties = ConnectPropertyUtils.buildRootConnectProperties(context);
        // A new operator is built on each call. Unlike the sys password task, it keeps the
        // password from the root connect properties, so the root password must already be set.
        return ObOperators.newObOperator(connectProperties).tenant();
    }

}
