package com.veldevel.ocp.core.constant.ob.cluster;

import lombok.Getter;

/**
 * Items shown for a cluster licence, in display order. The field name is the licence field the
 * item shows; the i18n key names its label.
 */
@Getter
public enum ObLicenseInfoItem {
    CLUSTER_ID("clusterId"),
    LICENSE_ID("licenseId"),
    END_USER("endUser"),
    LICENSE_CODE("licenseCode"),
    LICENSE_TYPE("licenseType"),
    PRODUCT_TYPE("productType"),
    ISSUANCE_DATE("issuanceDate"),
    ACTIVATION_TIME("activationTime"),
    EXPIRED_TIME("expiredTime"),
    OPTIONS("options"),
    NODE_NUM("nodeNum"),
    UNKNOWN("unknown"),
    ;

    private final String fieldName;
    private final String i18nKey;

    ObLicenseInfoItem(String fieldName) {
        this.fieldName = fieldName;
        this.i18nKey = "ob.license.item." + name();
    }
}
