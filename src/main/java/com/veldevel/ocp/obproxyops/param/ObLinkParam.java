package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/**
 * A database cluster that proxy clusters link to, and the user they connect as.
 */
@Data
public class ObLinkParam {

    private String clusterName;

    private Long obClusterId;

    private String username;
}
