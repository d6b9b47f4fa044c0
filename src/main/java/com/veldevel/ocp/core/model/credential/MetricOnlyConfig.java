package com.veldevel.ocp.core.model.credential;

import java.util.List;

import lombok.Data;

/**
 * The basic-auth users the agents accept on their metric-only endpoint.
 */
@Data
public class MetricOnlyConfig {

    private boolean enabled;

    private List<UserInfo> userInfos;
}
