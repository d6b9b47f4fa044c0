package com.veldevel.ocp.service.util;

import org.apache.commons.lang3.StringUtils;

/**
 * The parts of a login name of the form user[@tenant][#cluster]: "root@sys#c1" gives user "root",
 * tenant "sys" and cluster "c1"; a part that is absent is null.
 */
public final class ConnectUserPart {

    public final String username;
    public final String tenant;
    public final String cluster;

    private ConnectUserPart(String username, String tenant, String cluster) {
        this.username = username;
        this.tenant = tenant;
        this.cluster = cluster;
    }

    public static ConnectUserPart of(String loginName) {
        String rest = loginName;
        String cluster = null;
        if (rest != null && rest.contains("#")) {
            cluster = StringUtils.substringAfterLast(rest, "#");
            rest = StringUtils.substringBeforeLast(rest, "#");
        }
        String tenant = null;
        if (rest != null && rest.contains("@")) {
            tenant = StringUtils.substringAfterLast(rest, "@");
            rest = StringUtils.substringBeforeLast(rest, "@");
        }
        return new ConnectUserPart(rest, StringUtils.defaultIfEmpty(tenant, null), StringUtils.defaultIfEmpty(cluster, null));
    }
}
