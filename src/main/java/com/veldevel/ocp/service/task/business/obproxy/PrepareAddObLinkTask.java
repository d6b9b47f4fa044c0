/*
 * Acts as a preparation step for adding OB links whose forward run changes nothing, so all of its
 * work happens in rollback. On rollback it deletes the OB link rows whose ids are stored in the
 * context, then sets each obproxy cluster named in the context back to UNLOCK.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class PrepareAddObLinkTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare add ob link task";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        List<Long> obLinkIds = ContextUtils.getContextLongList(ctx, ContextKey.OB_LINK_IDS);
        if (CollectionUtils.isEmpty(obLinkIds)) {
            log.warn("Ob link is empty, skip to remove ob links");
        }

        // The link ids come from OB_LINK_IDS and are removed in one batch before any cluster is
        // unlocked.
        log.info("Begin to delete ob links:{}", obLinkIds);
        ObLinkRepository obLinkRepository = BeanUtils.getBean(ObLinkRepository.class);
        obLinkRepository.deleteAllByIdInBatch(obLinkIds);
        log.info("Success to delete ob links:{}", obLinkIds);

        // Cluster ids are gathered through both OBPROXY_CLUSTER_ID and OBPROXY_CLUSTER_IDS, so the
        // unlock loop serves a context that carries either key.
        List<Long> obproxyClusterIds = ContextUtils.getContextLongList(ctx, ContextKey.OBPROXY_CLUSTER_ID,
            ContextKey.OBPROXY_CLUSTER_IDS);
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        for (Long obproxyClusterId : obproxyClusterIds) {
            // Each unlock is caught on its own, so a failure on one cluster is logged and the
            // remaining clusters are still unlocked without failing the rollback.
            try {
                obproxyDaoManager.updateObproxyClusterLockStatus(obproxyClusterId, ObproxyClusterLockStatus.UNLOCK);
                log.info("Success to unlock obproxy cluster: {}", obproxyClusterId);
            } catch (Exception ex) {
                log.warn("Failed to unlock obproxy cluster,", ex);
            }

        }
        return ctx;
    }

    @Override
    public void cancel() {}

}
