package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Option granted by a cluster licence. Trial licences always get UNLIMITED.
 */
public enum ObLicenseOption {
    UNLIMITED,
}
