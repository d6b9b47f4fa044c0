/*
 * Writes a server's startup options into the cluster as parameters scoped to that one server. run
 * reads the cluster id, server id and option string from the context, and looks up the server to
 * get its ip and port. persistServerParam parses the string and sets each parameter that has both
 * a name and a value. Each set goes through persistParameter in a parallel stream, which turns a
 * failure into a message. The messages are gathered and raised as one exception, so a single bad
 * parameter fails the whole task. Rollback leaves any parameters already set in place.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class PersistObServerParamTask implements Subtask {
    @Override
    public String getName() {
        return "Persist observer param";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
        // The id may come from either key, but it must parse as a single long, so a value such as
        // "3,4" makes Long.valueOf throw NumberFormatException.
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        String startupOptStr = ContextUtils.getContextValue(context, ContextKey.STARTUP_OPTION_STRING);

        // Both ids are checked before parsing, so a missing id fails with its own message rather
        // than a parse error.
        Validate.notNull(clusterIdStr, "clusterId is null");
        Validate.notNull(serverIdStr, "serverId is null");
        Long clusterId = Long.valueOf(clusterIdStr);
        Long serverId = Long.valueOf(serverIdStr);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        // Only the ip and port of the entity are used; they form the server name that scopes every
        // parameter.
        persistServerParam(clusterId, serverEntity.getIp(), serverEntity.getPort(), startupOptStr);
        return context;
    }

    private void persistServerParam(Long clusterId, String svrIp, Integer port, String startupOptStr) {
        // A null or empty option string means there is nothing to persist, and the task succeeds
        // without contacting the cluster.
        if (StringUtils.isEmpty(startupOptStr)) {
            return;
        }
        ObStartupParameters startupParameters = ObStartupParameters.fromContextString(startupOptStr);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        // One operator is created per run and shared by all the parallel set calls.
        ParameterOperator parameterOperator = userObOperatorFactory.createParameterOperator(clusterId);
        String serverName = IPUtils.serverName(svrIp, port);
        
        // Collect errors during parameter persisting
        List<String> failures = startupParameters.parallelStream()
                .filter(param -> StringUtils.isNotEmpty(param.getName())
                        && StringUtils.isNotEmpty(param.getValue()))
                .map(param -> persistParameter(parameterOperator, serverName, param))
                .flatMap(Optional::stream)   // Optional<String> -> String
                .sorted()
                .collect(Collectors.toList());
                
        // Failure in any parameter becomes failure of the whole task
        if (!failures.isEmpty()) {
            // The parallel stream yields failures in no fixed order, and the sort fixes the
            // message: failures "b: x" and "a: y" become "a: y; b: x".
            throw new UnexpectedException(ErrorCodes.OB_SERVER_PARAMETER_SET_FAILED,
                    String.join("; ", failures));
        }
        // Reached only when no parameter failed.
        log.info("Persisting server parameter: {}", startupOptStr);
    }
    
    /**
     * Catches every exception for one parameter so the other parallel calls still run. An empty
     * Optional means success; otherwise it returns "name: message" for the collected report.
     */
    private Optional<String> persistParameter(ParameterOperator parameterOperator, String serverName,
            ObParameterParam parameter) {
        try {
            parameterOperator.setClusterParameter(SetObParameter.serverScope(serverName, parameter.getName(),
                    parameter.getValue()));
            return Optional.empty();
        } catch (Exception e) {
            log.error("Failed to persist server parameter, name={}", parameter.getName(), e);
            return Optional.of(parameter.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Nothing is undone, so parameters that were set before a failure remain on the server.
     */
    @Override
    public Context rollback(Context context) {
        log.info("do nothing when roll back");
        return context;
    }

}
