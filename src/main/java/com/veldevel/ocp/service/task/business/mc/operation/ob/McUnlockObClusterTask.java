/*
 * Releases locks on OB clusters in the multi-cluster meta. The context supplies the cluster name
 * and the list of OB cluster ids stored under MC_OPERATION_WILL_LOCK_OB_CLUSTER_IDS, and the
 * helper turns them into McObCluster entries. If a disconnect set a new cluster name, the entry
 * for that name paired with OB_CLUSTER_ID is added as well, and everything is unlocked in one
 * call.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.OcpMultiClusterService;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class McUnlockObClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Mc unlock ob clusters";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        String newClusterName = ctx.get(ContextKey.DISCONNECT_NEW_CLUSTER_NAME);
        // The list is read by the key's string value, not through the typed get used for the other
        // keys.
        List<String> obClusterIds = ctx.getList(ContextKey.MC_OPERATION_WILL_LOCK_OB_CLUSTER_IDS.getValue());

        // If either the name or the id list is empty, nothing is unlocked. For example, if the
        // name is set but the list is empty, the task returns here even when a new cluster name is
        // present.
        if (StringUtils.isEmpty(clusterName) || CollectionUtils.isEmpty(obClusterIds)) {
            return ctx;
        }

        log.info("[McUnlockObClusterTask]: begin unlock cluster name:{}, ob cluster id list:{}", clusterName,
                obClusterIds);

        OcpMultiClusterService ocpMultiClusterService = BeanUtils.getBean(OcpMultiClusterService.class);

        List<McObCluster> mcObClusterList = McOperationTaskHelper.getLockMcObClusterList(clusterName, obClusterIds);

        // After a rename, the lock held under the new name for the single OB_CLUSTER_ID is
        // released too. It joins the same list so that one unlock call covers both names.
        if (StringUtils.isNotEmpty(newClusterName)) {
            String obClusterId = ctx.get(ContextKey.OB_CLUSTER_ID);
            mcObClusterList.addAll(
                    McOperationTaskHelper.getLockMcObClusterList(newClusterName, Collections.singletonList(obClusterId)));
        }

        // A single call releases every entry gathered above.
        ocpMultiClusterService.unlockObClusters(mcObClusterList);

        log.info("[McUnlockObClusterTask]: unlock success! cluster name:{}, ob cluster id list:{}", clusterName,
                obClusterIds);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
