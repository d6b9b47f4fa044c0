/*
 * Adapts the generic record-OB-parameters task so one task can target a local or a remote cluster.
 * The base getClusterId gets the ID from the entity returned by the abstract getObCluster hook.
 * Local takes the entity from the parallel local OB cluster ID. Remote takes it from a dedicated
 * key. RemoteSenderTask copies the current parallel remote OB cluster ID into that key, merges the
 * current context into the remote one, and builds a template whose only task is Remote.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.task.business.cluster.RecordObParameterTask;

import java.util.Arrays;

public abstract class McRecordObParameterTask extends RecordObParameterTask {

    /**
     * Each subclass supplies the cluster entity from its own context key. getClusterId calls
     * getEntity's getId on the result directly, so a null return would fail there.
     */
    public abstract ObClusterEntity getObCluster(Context c);

    /**
     * Returns the entity's internal ID, not the OB cluster ID stored in the context.
     */
    @Override
    public Long getClusterId(Context c) {
        ObClusterEntity obClusterEntity = getObCluster(c);
        return obClusterEntity.getId();
    }

    /**
     * Passes straight through to the parent run with no extra behaviour.
     */
    @Override
    public Context run(Context c) {
        return super.run(c);
    }

    /**
     * Reads the parallel value of MC_OPERATION_LOCAL_OB_CLUSTER_IDS, so each parallel branch
     * resolves its own local cluster.
     */
    public static class Local extends McRecordObParameterTask {
        @Override
        public ObClusterEntity getObCluster(Context c) {
            return McObOperationTaskUtils.nullSafeObClusterFromParallel(c,
                    ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS);
        }
    }

    /**
     * Expects MC_OPERATION_RECORD_PARAMETER_OB_CLUSTER_ID to have been set by
     * RemoteSenderTask.customizeContext before this runs remotely.
     */
    public static class Remote extends McRecordObParameterTask {
        @Override
        public ObClusterEntity getObCluster(Context c) {
            return McObOperationTaskUtils.nullSafeObCluster(c,
                    ContextKey.MC_OPERATION_RECORD_PARAMETER_OB_CLUSTER_ID);
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote record OB parameters";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            ContextKey contextKey = getContextKeyOfObClusterIds();
            // The value is written to current before the merge so the remote Remote task can read
            // it under its own key.
            current.put(ContextKey.MC_OPERATION_RECORD_PARAMETER_OB_CLUSTER_ID,
                    current.getParallelValue(contextKey.getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            // The remote template holds exactly one element, the Remote subclass named by class
            // name.
            return TemplateElements.builder().name("Record OB parameters").elements(
                    Arrays.asList(TemplateElement.builder().taskClassName(Remote.class.getName()).build())).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }
    }

}
