package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;

import java.util.List;

import lombok.Data;

/**
 * Hosts to be added, sharing credential, kind, IDC, SSH port and type.
 */
@Data
public class BatchCreateHostRequest {

    private List<HostBasicData> hostBasicDataList;
    private Long credentialId;
    private HostKind kind;
    private Long idcId;
    private Integer sshPort;
    private Long typeId;
    private String description;

    @Data
    public static class HostBasicData {
        private String innerIpAddress;
        private String serialNumber;
    }
}
