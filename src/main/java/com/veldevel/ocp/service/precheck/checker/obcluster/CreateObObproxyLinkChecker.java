/*
 * Pre-check that the obproxy clusters chosen for a new OB cluster can be linked to it, by
 * confirming that each one loads and that they share one proxyro password. execute reads
 * CreateObClusterParam from the context, loads every listed cluster through ObproxyService, then
 * reads each remaining cluster's proxyro sys user through ObproxySysUserService and compares the
 * passwords. A missing param or a cluster that cannot be loaded fails the check at once. Password
 * mismatches and lookup errors are gathered and reported together, and a null or empty id list
 * passes without any lookup.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CreateObObproxyLinkChecker implements PreCheckItem {

    @Autowired
    private ObproxyService obproxyService;

    @Autowired
    private ObproxySysUserService obproxySysUserService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_OB_OBPROXY_LINK.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        return 60;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start CreateObObproxyLinkChecker");

        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param,
                "CreateObClusterParam");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        List<Long> obproxyClusterIds = param.getObproxyClusterIds();
        // A null or empty list passes immediately, since there is no obproxy cluster whose
        // password could differ.
        if (CollectionUtils.isEmpty(obproxyClusterIds)) {
            log.info("No obproxy clusters to link, skip proxyro password check");
            return PreCheckExecuteResult.passedResult();
        }

        // All clusters are loaded before any password is read, so the first id whose lookup throws
        // fails the whole check with OBPROXY_CLUSTER_NOT_FOUND, and no password comparison
        // happens.
        List<ObproxyClusterEntity> clusterList = new ArrayList<>();
        for (Long clusterId : obproxyClusterIds) {
            try {
                ObproxyClusterEntity cluster = obproxyService.nullSafeGetCluster(clusterId);
                clusterList.add(cluster);
            } catch (Exception e) {
                log.error("Failed to get obproxy cluster with id {}", clusterId, e);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                        List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                                ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, clusterId)));
            }
        }

        // The first checked cluster's password becomes the reference, and each later one is
        // compared with it; for example, passwords A, A, B on three clusters yield one cause
        // naming the third cluster.
        String proxyroPassword = null;
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();

        for (ObproxyClusterEntity cluster : clusterList) {
            // Clusters for which isAfterObProxy4 returns true are left out of the comparison and
            // never set the reference password.
            if (ObproxyOperationHelper.isAfterObProxy4(cluster)) {
                continue;
            }

            try {
                ObproxySysUserEntity sysUser = obproxySysUserService.findObproxySysUser(
                        cluster.getId(), "proxyro");
                String currentPassword = sysUser.getPassword();

                if (proxyroPassword == null) {
                    proxyroPassword = currentPassword;
                } else if (!proxyroPassword.equals(currentPassword)) {
                    log.error("ObProxy cluster {} proxyro password is different from others", cluster.getName());
                    PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                            ErrorCodes.OBPROXY_CLUSTER_PROXYRO_PASSWORD_NOT_SAME, cluster.getName());
                    failedCauses.add(failedCause);
                }
            } catch (Exception e) {
                // A failed lookup is recorded as an unexpected cause and the loop goes on, so one
                // bad cluster does not hide mismatches in the others.
                log.error("Failed to get proxyro password for obproxy cluster {}", cluster.getName(), e);
                failedCauses.add(FailedCauseUtils.buildUnexpectedFailedCause(e));
            }
        }

        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("CreateObObproxyLinkChecker passed, checked {} obproxy clusters", clusterList.size());
        return PreCheckExecuteResult.passedResult();
    }
}
