/*
 * Declares the precheck operations for creating or upgrading an OB cluster, creating a binlog
 * cluster and moving an obproxy cluster out. It also covers listing a scenario's items and
 * reading, retrying or skipping items of an earlier run.
 */
package com.veldevel.ocp.service.precheck;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.service.precheck.model.PreCheckItemParam;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import java.util.List;

/**
 * Later calls identify a run by the checkId the engine sets on each PreCheckResponse, and pick
 * items within that run by item key.
 */
public interface PreCheckService {
    /**
     * 创建OB集群预检查
     */
    PreCheckResponse createObClusterPreCheck(CreateObClusterParam createObClusterParam);

    /**
     * 升级OB集群预检查
     */
    PreCheckResponse upgradeObClusterPreCheck(UpgradeObClusterParam upgradeObClusterParam, Long obClusterId);

    /**
     * 创建binlog集群预检查
     */
    PreCheckResponse createBinlogClusterPreCheck(CreateBinlogClusterRequest request);

    /**
     * 获取预检查项
     */
    List<PreCheckItemParam> getPreCheckItems(String scenario);

    /**
     * 获取检查项结果
     */
    PreCheckResponse getPreCheckItemResult(String checkId, List<String> itemKeys);

    /**
     * 重试预检查
     */
    PreCheckResponse retryPreCheck(String checkId, List<String> itemKeys);

    /**
     * 跳过检查项
     */
    void skipPreCheck(String checkId, String itemKey);

    /**
     * obproxy移除关联的OB集群预检查
     */
    PreCheckResponse moveOutObproxyClusterPreCheck(ObproxyMoveOutParam param, Long obproxyClusterId);
}
