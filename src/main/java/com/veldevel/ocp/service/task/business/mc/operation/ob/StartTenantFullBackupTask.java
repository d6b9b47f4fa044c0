/*
 * Starts a full backup for the tenant named in the context and records the id of the resulting
 * task, so a later step can wait on it.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;

public class StartTenantFullBackupTask implements Subtask {
    @Override
    public String getName() {
        return "Start tenant full backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        Long tenantId = ContextUtils.getContextLongValue(context, ContextKey.TENANT_ID);
        TenantStandbyService tenantStandbyService = BeanUtils.getBean(TenantStandbyService.class);
        // The returned task's id is stored under WAIT_TASK_INSTANCE_ID, where later subtasks that
        // share this context can find it.
        Long taskId = tenantStandbyService.startFullBackup(tenantId).getId();
        context.put(ContextKey.WAIT_TASK_INSTANCE_ID, taskId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }

}
