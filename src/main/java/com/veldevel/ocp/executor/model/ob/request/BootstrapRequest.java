package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.ob.PrimaryInfo;
import com.veldevel.ocp.executor.model.ob.RsInfo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bootstraps a new cluster on its first root server, as an async task of the agent. A standby
 * cluster carries the primary it follows.
 */
@Data
@NoArgsConstructor
public class BootstrapRequest {

    private List<RsInfo> rsList;

    private Integer sqlPort;

    private boolean standby;

    private PrimaryInfo primaryInfo;

    private String sharedStorageInfo;

    private String logserviceAccessPoint;

    /**
     * In seconds.
     */
    private Integer timeout;

    private String taskToken;

    public static BootstrapRequest primary(List<RsInfo> rsList, Integer sqlPort) {
        BootstrapRequest request = new BootstrapRequest();
        request.setRsList(rsList);
        request.setSqlPort(sqlPort);
        return request;
    }

    public static BootstrapRequest standby(List<RsInfo> rsList, PrimaryInfo primaryInfo, Integer sqlPort) {
        BootstrapRequest request = primary(rsList, sqlPort);
        request.setStandby(true);
        request.setPrimaryInfo(primaryInfo);
        return request;
    }

    public BootstrapRequest timeout(int timeoutSeconds) {
        this.timeout = timeoutSeconds;
        return this;
    }
}
