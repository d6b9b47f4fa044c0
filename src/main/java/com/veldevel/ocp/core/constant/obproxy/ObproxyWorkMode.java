package com.veldevel.ocp.core.constant.obproxy;

/**
 * How a proxy finds the database clusters it serves: through a config URL, or from a fixed
 * root server list.
 */
public enum ObproxyWorkMode {
    CONFIG_URL,
    RS_LIST,
}
