/*
 * Declares user, role and grant operations on one tenant. getUser returns an Optional, so an
 * absent user is not signalled by null.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.user.model.ObRole;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;
import com.veldevel.ocp.obsdk.enums.DbPrivType;
import com.veldevel.ocp.obsdk.enums.GlobalPrivilege;

import java.util.List;
import java.util.Optional;

/**
 * Users, roles and grants of one tenant.
 */
public interface UserAccessor {

    List<ObUser> listUsers();

    /**
     * Returns names only, while listUsers returns full ObUser records.
     */
    List<String> listUsernames();

    Optional<ObUser> getUser(String username);

    void createUser(String username, String password);

    void alterPassword(String username, String password);

    /**
     * Password of the tenant's super user (root, or SYS in Oracle mode).
     */
    void alterSuperPassword(String password);

    void dropUser(String username);

    ObRole getRole(String roleName);

    void grantRole(String username, List<String> roles);

    /**
     * Accepts any GlobalPrivilege, so MySQL and Oracle privilege enums go through the same method.
     */
    void grantGlobalPrivilege(String username, List<? extends GlobalPrivilege> privileges);

    void grantDbPrivilege(String username, String dbName, List<DbPrivType> privileges);
}
