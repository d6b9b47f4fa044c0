// Stand-in for the SDK's user accessor: users of a tenant and their passwords kept in memory per cluster and tenant; no roles exist without a cluster.
package com.veldevel.ocp.service.ob.obsdk.mock.accessor;

import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.accessor.user.model.ObRole;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;
import com.veldevel.ocp.obsdk.enums.DbPrivType;
import com.veldevel.ocp.obsdk.enums.GlobalPrivilege;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Errors carry the codes a MySQL-protocol server uses: 1396 for a user that exists or does not,
 * 3530 for an unknown role.
 */
public class MockUserAccessor implements UserAccessor {

    private static final Map<String, Map<String, String>> USERS = new ConcurrentHashMap<>();

    private static final String SUPER_USER = "root";

    private final Map<String, String> users;

    public MockUserAccessor(String tenantKey) {
        this.users = USERS.computeIfAbsent(tenantKey, k -> new ConcurrentHashMap<>());
    }

    /**
     * A user whose password was set here logs in with that password only (none given counts as
     * empty); a user never set here is not known to the stand-in and is let in.
     */
    public static boolean acceptsLogin(String tenantKey, String username, String password) {
        String set = USERS.getOrDefault(tenantKey, Map.of()).get(username);
        return set == null || set.equals(Objects.toString(password, ""));
    }

    @Override
    public List<ObUser> listUsers() {
        return users.keySet().stream().sorted().map(ObUser::new).toList();
    }

    @Override
    public List<String> listUsernames() {
        return new ArrayList<>(users.keySet().stream().sorted().toList());
    }

    @Override
    public Optional<ObUser> getUser(String username) {
        return users.containsKey(username) ? Optional.of(new ObUser(username)) : Optional.empty();
    }

    @Override
    public void createUser(String username, String password) {
        if (users.putIfAbsent(username, password) != null) {
            throw new OceanBaseException(1396, "Operation CREATE USER failed for '" + username + "'");
        }
    }

    @Override
    public void alterPassword(String username, String password) {
        requireUser(username, "ALTER USER");
        users.put(username, password);
    }

    @Override
    public void alterSuperPassword(String password) {
        users.put(SUPER_USER, password);
    }

    @Override
    public void dropUser(String username) {
        requireUser(username, "DROP USER");
        users.remove(username);
    }

    @Override
    public ObRole getRole(String roleName) {
        throw new OceanBaseException(3530, "role '" + roleName + "' does not exist");
    }

    @Override
    public void grantRole(String username, List<String> roles) {
        requireUser(username, "GRANT");
        throw new OceanBaseException(3530, "role '" + String.join(",", roles) + "' does not exist");
    }

    @Override
    public void grantGlobalPrivilege(String username, List<? extends GlobalPrivilege> privileges) {
        requireUser(username, "GRANT");
    }

    @Override
    public void grantDbPrivilege(String username, String dbName, List<DbPrivType> privileges) {
        requireUser(username, "GRANT");
    }

    private void requireUser(String username, String operation) {
        if (!users.containsKey(username)) {
            throw new OceanBaseException(1396, "Operation " + operation + " failed for '" + username + "'");
        }
    }
}
