/*
 * Supplies the cluster ID string that the generic set-cluster-context task should operate on, in
 * three variants. LocalStandby walks a list of local standby cluster IDs with a counter stored in
 * the context, so repeated runs return successive entries. RemoteStandby returns
 * MC_OPERATION_OPERATING_CLUSTER_ID unchanged. Primary returns PRIMARY_CLUSTER_ID and also copies
 * it into CLUSTER_ID.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.cluster.SetClusterContextTask;

import java.util.List;

public abstract class McSetClusterContextTask extends SetClusterContextTask {
    public static class LocalStandby extends McSetClusterContextTask {

        @Override
        public String getOperatingClusterIdStr(Context c) {
            // The list and the index share context state across runs. For example, with IDs [7, 8,
            // 9] and index 1, the method returns "8" and stores 2.
            List<String> localStandbyIds = c.getList(ContextKey.MC_OPERATION_UPGRADE_LOCAL_STANDBY_CLUSTER_IDS.getValue());
            Long index = c.getLong(ContextKey.MC_OPERATION_UPGRADE_LOCAL_STANDBY_CLUSTER_INDEX);
            // List.get throws IndexOutOfBoundsException once the index reaches the list size. A
            // missing index fails on intValue.
            String currentId = localStandbyIds.get(index.intValue());
            // advance the index so the next run picks the next local standby cluster
            c.put(ContextKey.MC_OPERATION_UPGRADE_LOCAL_STANDBY_CLUSTER_INDEX, index + 1);
            return currentId;
        }
    }

    public static class RemoteStandby extends McSetClusterContextTask {

        @Override
        public String getOperatingClusterIdStr(Context c) {
            // Returns the operating cluster ID as it is, with no side effect on the context.
            return c.get(ContextKey.MC_OPERATION_OPERATING_CLUSTER_ID);
        }
    }

    public static class Primary extends McSetClusterContextTask {

        @Override
        public String getOperatingClusterIdStr(Context c) {
            String primaryClusterId = c.get(ContextKey.PRIMARY_CLUSTER_ID);
            // Besides returning it, overwrites CLUSTER_ID in the shared context with the primary
            // cluster ID.
            c.put(ContextKey.CLUSTER_ID, primaryClusterId);
            return primaryClusterId;
        }
    }
}
