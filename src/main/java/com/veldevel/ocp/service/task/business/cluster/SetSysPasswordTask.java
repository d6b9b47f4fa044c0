/*
 * Sets the root password of the sys tenant to the ROOT_SYS_PASSWORD value from the context. It
 * connects with the root connect properties but an empty password. Rollback only logs and does not
 * restore an earlier password.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessors;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.service.task.util.ConnectPropertyUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetSysPasswordTask implements Subtask {

    @Override
    public String getName() {
        return "Set sys password";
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
        String password = ContextUtils.getContextValue(c, ContextKey.ROOT_SYS_PASSWORD);
        UserAccessor accessor = getUserAccessor(c);
        accessor.alterSuperPassword(password);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

    private UserAccessor getUserAccessor(Context context) {
        // The root connect settings come from the context, but their password is then replaced
        // with an empty one. So this only works while the root password is still unset, and a
        // rerun after success would connect with the wrong password.
        ConnectProperties connectProperties = ConnectPropertyUtils.buildRootConnectProperties(context);
        // current password is empty
        connectProperties = connectProperties.withPassword("");
        return ObAccessors.newUserAccessor(connectProperties);
    }

}
