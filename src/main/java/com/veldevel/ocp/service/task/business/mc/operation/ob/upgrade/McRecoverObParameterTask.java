/*
 * Lets the generic recover-OB-parameters task act on a local or a remote cluster by resolving the
 * cluster entity through the abstract getObCluster hook, which getClusterId turns into the entity
 * ID. Local reads the parallel value of the local OB cluster ID key. Remote reads
 * MC_OPERATION_RECOVER_PARAMETER_OB_CLUSTER_ID. RemoteSenderTask writes that key from the parallel
 * remote OB cluster ID, merges current into remote, and sends a template containing only Remote,
 * so both sides agree on the key.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.task.business.cluster.RecoverObParameterTask;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McRecoverObParameterTask extends RecoverObParameterTask {

    /**
     * The implementation picks which context key identifies the cluster. The returned entity is
     * dereferenced in getClusterId without a null check.
     */
    public abstract ObClusterEntity getObCluster(Context c);

    @Override
    public Long getClusterId(Context c) {
        ObClusterEntity obClusterEntity = getObCluster(c);
        return obClusterEntity.getId();
    }

    @Override
    public Context run(Context c) {
        return super.run(c);
    }

    /**
     * Uses the parallel value, so when branches run in parallel each recovers parameters on its
     * own local cluster.
     */
    public static class Local extends McRecoverObParameterTask {
        @Override
        public ObClusterEntity getObCluster(Context c) {
            return McObOperationTaskUtils.nullSafeObClusterFromParallel(c,
                    ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS);
        }
    }

    /**
     * Reads the single-valued key that RemoteSenderTask fills in before the contexts are merged.
     */
    public static class Remote extends McRecoverObParameterTask {
        @Override
        public ObClusterEntity getObCluster(Context c) {
            return McObOperationTaskUtils.nullSafeObCluster(c,
                    ContextKey.MC_OPERATION_RECOVER_PARAMETER_OB_CLUSTER_ID);
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote recover OB parameters";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            ContextKey contextKey = getContextKeyOfObClusterIds();
            // Writing to current first means the key travels to the remote context through the
            // merge on the next line.
            current.put(ContextKey.MC_OPERATION_RECOVER_PARAMETER_OB_CLUSTER_ID,
                    current.getParallelValue(contextKey.getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            // The only remote step is Remote, which reads the key set in customizeContext.
            return TemplateElements.builder().name("Recover OB parameters").elements(
                    Arrays.asList(TemplateElement.builder().taskClassName(Remote.class.getName()).build())).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }
    }

}
