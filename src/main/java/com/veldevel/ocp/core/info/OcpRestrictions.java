package com.veldevel.ocp.core.info;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * What this server may manage. ocp.restrictions.ob-package-names lists the database server package
 * names (editions) it manages; empty means all.
 */
@Component
public class OcpRestrictions {

    @Value("${ocp.restrictions.ob-package-names:}")
    private List<String> obPackageNames;

    public void validateObSupported(String rpmName) {
        if (obPackageNames == null || obPackageNames.isEmpty()) {
            return;
        }
        String packageName = RpmParser.parse(rpmName).getName();
        ExceptionUtils.require(obPackageNames.contains(packageName), ErrorCodes.OB_CLUSTER_RPM_EDITION_NOT_MATCH,
                rpmName, obPackageNames);
    }
}
