/*
 * Runs a root inspection through ClusterUpgradeService for a cluster chosen from the task context,
 * locally or on a remote side. run gets an OB cluster ID from the abstract extractObClusterId. It
 * maps that ID to this side's cluster ID with OcpClusterUtils and calls rootInspect with the
 * inherited waitTimes and waitPeriod. Local parses the parallel value of the local OB cluster ID
 * list. Remote parses MC_OPERATION_ROOT_INSPECTION_OB_CLUSTER_ID. RemoteSenderTask fills that key
 * from the parallel remote OB cluster ID before merging into the remote context.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;
import com.veldevel.ocp.service.task.business.cluster.RootInspectTask;
import com.veldevel.ocp.service.task.util.OcpClusterUtils;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McRootInspectTask extends RootInspectTask {

    /**
     * Returns the OB cluster ID, not the local cluster ID. run does the conversion.
     */
    public abstract Long extractObClusterId(Context c);

    @Override
    public Context run(Context c) {
        Long obClusterId = extractObClusterId(c);
        // Translates the OB cluster ID into the ID used by ClusterUpgradeService. The two IDs are
        // different, so passing obClusterId straight to rootInspect would target the wrong record.
        Long ocpObClusterId = OcpClusterUtils.nullSafeGetOcpObClusterId(c, obClusterId);
        ClusterUpgradeService upgradeService = BeanUtils.getBean(ClusterUpgradeService.class);
        log.info("run root inspect cluster, id={}", ocpObClusterId);
        // waitTimes and waitPeriod are inherited from RootInspectTask and are passed through
        // unchanged.
        upgradeService.rootInspect(ocpObClusterId, waitTimes, waitPeriod);
        return c;
    }

    public static class Local extends McRootInspectTask {

        @Override
        public Long extractObClusterId(Context c) {
            // Long.parseLong throws NumberFormatException if the parallel value is null or not
            // numeric. For example, "1002" parses to 1002L.
            return Long.parseLong(c.getParallelValue(ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS.getValue()));
        }
    }

    public static class Remote extends McRootInspectTask {

        @Override
        public Long extractObClusterId(Context c) {
            // Same parsing rules as Local. The key must already be present in the merged remote
            // context.
            return Long.parseLong(c.get(ContextKey.MC_OPERATION_ROOT_INSPECTION_OB_CLUSTER_ID.getValue()));
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {
        @Override
        public String getName() {
            return "Remote run root inspect";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Put on current before the merge so the remote context carries the key that Remote
            // parses.
            current.put(ContextKey.MC_OPERATION_ROOT_INSPECTION_OB_CLUSTER_ID,
                    current.getParallelValue(getContextKeyOfObClusterIds().getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context c) {
            // The template contains only the Remote task, referenced by class name.
            return TemplateElements.builder().name("Run root inspect")
                    .elements(
                            Collections.singletonList(
                                    TemplateElement.builder().taskClassName(Remote.class.getName()).build())
                    ).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }
    }
}
