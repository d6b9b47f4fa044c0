package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import org.springframework.stereotype.Component;

/**
 * Operators for the work users ask for: connected as the sys tenant's super user.
 */
@Component
public class UserObOperatorFactory extends AbstractObOperatorFactory {

    @Override
    public String getDbUser() {
        return TenantMode.MYSQL.getSuperUser();
    }
}
