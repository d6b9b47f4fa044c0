package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The primary cluster a standby cluster follows.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimaryInfo {

    private Long primaryObClusterId;

    private String primaryRsInfo;
}
