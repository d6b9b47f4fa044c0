package com.veldevel.ocp.obsdk.operator.cluster.model;

import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;

import lombok.Data;

/**
 * Whether the cluster may switch its role now, as the cluster words it.
 */
@Data
public class SwitchOverInfo {

    private String switchoverStatus;
    private String switchoverInfo;

    /**
     * The reported status as a constant; null when the text names none.
     */
    public SwitchOverStatus getStatus() {
        return SwitchOverStatus.fromValue(switchoverStatus);
    }
}
