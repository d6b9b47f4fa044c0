/*
 * Turns the cluster parameter enable_ob_esi_process on in run and off in rollback, connecting as
 * root with properties built from the context. Both directions are skipped, with only a log line,
 * when ClusterOperationUtils.isBackupRpmEmpty reports true for the context. Because the same check
 * guards both directions, rollback reverses only a change that run could have made.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.task.util.ConnectPropertyUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnableObEsiProcessTask implements Subtask {

    @Override
    public String getName() {
        return "Enable ob esi process";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        if (ClusterOperationUtils.isBackupRpmEmpty(context)) {
            log.info("skip run enable ob esi process.");
        } else {
            // The value is passed as a Boolean.
            getParameterOperator(context).setClusterParameter("enable_ob_esi_process", Boolean.TRUE);
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        if (ClusterOperationUtils.isBackupRpmEmpty(context)) {
            log.info("skip rollback enable ob esi process.");
        } else {
            getParameterOperator(context).setClusterParameter("enable_ob_esi_process", Boolean.FALSE);
        }
        return context;
    }

    @Override
    public void cancel() {}

    private ParameterOperator getParameterOperator(Context context) {
        // Builds a new operator on each call from root connect properties, rather than from the
        // user operator factory that the other tasks use.
        ConnectProperties connectProperties = ConnectPropertyUtils.buildRootConnectProperties(context);
        return ObOperators.newObOperator(connectProperties).parameter();
    }

}
