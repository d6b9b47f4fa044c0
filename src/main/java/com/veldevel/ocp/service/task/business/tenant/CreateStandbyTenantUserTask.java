/*
 * Creates or reuses a read-only database user in the root primary tenant of a standby relation,
 * and stores its name and password as OB JDBC credentials so that standby tenants can connect with
 * it. run finds the tenant and its root primary, then runs createStandbyTenantUser under a
 * distributed lock keyed by the primary's id. Because of that key, tasks for tenants that share
 * one primary run one at a time. A custom password in the context always leads to creating the
 * user or resetting its password. Without one, a STANDBYRO user that already has a stored
 * credential is reused, and only this tenant gets a credential. Otherwise a user is created or
 * reset, granted read privileges, and recorded as a credential for every tenant in the relation.
 * The context carries the username, the password and a flag, and rollback reads the flag to decide
 * whether to drop the user.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.google.common.collect.Sets;
import com.veldevel.ocp.common.util.PasswordUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.accessor.user.model.ObRole;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;
import com.veldevel.ocp.obsdk.enums.DbPrivType;
import com.veldevel.ocp.obsdk.enums.GlobalPrivilege;
import com.veldevel.ocp.obsdk.enums.ObjectPrivilegeType;
import com.veldevel.ocp.obsdk.enums.OracleSystemPrivilege;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class CreateStandbyTenantUserTask implements Subtask {

    /**
     * Context key that is set only when this task created the user or reset its password; rollback
     * does nothing unless it is present.
     */
    private static final String CREATE_USER_FLAG = "create_readonly_user_flag";
    private static final String OCEANBASE_DATABASE_NAME = "oceanbase";

    /**
     * The %s is filled with the primary tenant's id, so every standby of the same primary contends
     * for one lock.
     */
    public static final String CREATE_STANDBY_TENANT_USER_LOCK = "create_standby_tenant_user_lock_%s";

    @Override
    public String getName() {
        return "Create standby tenant read only user";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        ObTenantEntity primary = Beans.tenantDaoManager().findRootPrimaryTenant(tenantId).orElse(null);
        // Fails with the standby tenant's name in the error when no root primary exists, before
        // any lock is taken.
        ExceptionUtils.require(primary != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND, tenant.getName());

        LockManager lockManager = (LockManager) BeanUtils.getBean("lockManager");
        String lockKey = String.format(CREATE_STANDBY_TENANT_USER_LOCK, primary.getId());
        // The context returned by the locked call is discarded; run can still return ctx because
        // createStandbyTenantUser writes into that same object.
        lockManager.executeWhileLocked(lockKey, 10000, 1200, () -> this.createStandbyTenantUser(ctx, tenant, primary));
        return ctx;
    }

    /**
     * Chooses one of three paths and returns the same context it was given, with username and
     * password filled in on every path.
     */
    protected Context createStandbyTenantUser(Context ctx, ObTenantEntity tenant, ObTenantEntity primary) {
        String customPassword = ctx.get(ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        // A custom password skips the search for existing STANDBYRO users, and the username is
        // taken from the context as given.
        if (StringUtils.isNotEmpty(customPassword)) {
            String username = ctx.get(ContextKey.STANDBY_TENANT_READONLY_USERNAME);
            createReadonlyUserForPrimary(ctx, primary, username, customPassword);
            return ctx;
        }

        // An empty password here means no stored credential was found, or a stored one has no
        // password; either way the user is created or reset.
        ObJdbcSecret secret = getReadonlyUserSecret(primary);
        String password = secret.getPassword();
        if (StringUtils.isEmpty(password)) {
            createReadonlyUserForPrimary(ctx, primary, secret.getUsername(), null);
        } else {
            // Reuse path: the database is not touched and CREATE_USER_FLAG stays unset, so
            // rollback leaves the user and its credentials in place.
            ctx.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, secret.getUsername());
            ctx.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, password);
            createObJdbcCredential(tenant, secret.getUsername(), password);
        }
        return ctx;
    }

    private void createReadonlyUserForPrimary(Context ctx, ObTenantEntity primary, String username, String customPasswd) {
        log.info("Primary tenant {} readonly user credential not found, begin to create", primary.getName());
        // A random password is generated only when no custom one was passed.
        String password = StringUtils.isEmpty(customPasswd) ? PasswordUtils.generateRandomPasswordWithoutQuote() : customPasswd;
        createReadonlyUserForPrimary0(ctx, primary, username, password);

        // Every tenant listed in the primary's standby relation gets a credential with the new
        // password, so all of them agree with the password just set on the user.
        List<ObTenantEntity> tenants = Beans.tenantDaoManager().listAllTenantsInSameStandbyRelation(primary.getId());
        tenants.forEach(t -> createObJdbcCredential(t, username, password));
        log.info("Success to create primary tenant {} readonly user credential", primary.getName());
    }

    private ObJdbcSecret getReadonlyUserSecret(ObTenantEntity primary) {
        ObAccessorFactory accessorFactory = Beans.obAccessorFactory();
        UserAccessor userAccessor = accessorFactory.createObAccessor(primary.getId()).user();
        String prefix = "STANDBYRO";
        // Keeps users whose names start with STANDBYRO and sorts them, so the search runs in a
        // fixed order and the first name with a stored credential wins.
        List<String> usernames = userAccessor.listUsers().stream().map(ObUser::getUserName)
            .filter(u -> u.startsWith(prefix)).sorted().collect(Collectors.toList());
        log.info("Readonly users [{}] exists in tenant  {}", usernames, primary.getName());
        for (String username : usernames) {
            ObJdbcSecret secret = findReadonlyUserSecret(primary, username);
            if (secret != null) {
                return secret;
            }
        }

        log.info("Can't find credential of readonly users [{}]", usernames);
        // Picks the first free name. With existing [STANDBYRO, STANDBYRO_0], the loop tries
        // STANDBYRO (taken), then STANDBYRO_0 (taken), then returns STANDBYRO_1.
        String username = prefix;
        int idx = 0;
        while (usernames.contains(username)) {
            username = prefix + "_" + idx;
            idx++;
        }
        log.info("Generate a new readonly username for creating:{}", username);
        // The secret has no password, which sends the caller down the create path.
        return ObJdbcSecret.builder().tenantName(primary.getName()).username(username).build();
    }

    private ObJdbcSecret findReadonlyUserSecret(ObTenantEntity primary, String username) {
        CredentialService credentialService = Beans.credentialService();
        ObClusterEntity cluster = primary.getObCluster();
        // Credentials are matched by cluster name, primary tenant name and username; only the
        // first match is used, and null means none exist.
        SearchCredentialParam param = SearchCredentialParam.ob(cluster.getName(), primary.getName(), username);
        List<Credential> credentials = credentialService.listCredentials(param);
        return CollectionUtils.isEmpty(credentials) ? null : credentials.get(0).getObJdbcSecret();
    }

    private void createReadonlyUserForPrimary0(Context ctx, ObTenantEntity tenant, String username,
        String password) {
        log.info("Begin to create or modify readonly user {} for tenant {}", username, tenant.getName());
        UserAccessor userAccessor = Beans.obAccessorFactory().createObAccessor(tenant.getId()).user();
        // An existing user gets a new password instead of being created again, so a rerun with the
        // same name still succeeds.
        Optional<ObUser> standbyroUserOptional = userAccessor.getUser(username);
        if (standbyroUserOptional.isPresent()) {
            userAccessor.alterPassword(username, password);
        } else {
            userAccessor.createUser(username, password);
        }

        log.info("Create readonly user for tenant {} success, begin to grant readonly privilege", tenant.getName());
        // The flag and credentials are stored before privileges are granted, so if a grant fails,
        // rollback still sees the flag and drops the user.
        ctx.put(CREATE_USER_FLAG, Boolean.TRUE.toString());
        ctx.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, username);
        ctx.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, password);

        grantPrivilegeForUser(username, tenant, userAccessor);
        log.info("Success to grant readonly privilege to user:{}", username);
    }

    private void grantPrivilegeForUser(String username, ObTenantEntity tenant, UserAccessor userAccessor) {
        // In MySQL mode the only grant is SELECT on the oceanbase database.
        if (TenantMode.MYSQL.equals(tenant.getMode())) {
            userAccessor.grantDbPrivilege(username, OCEANBASE_DATABASE_NAME,
                Collections.singletonList(DbPrivType.SELECT));
        } else {
            // oracle租户， 需要根据version使用角色或者权限来授权用户
            boolean grantRole = checkGrantRole(tenant, userAccessor);
            // Oracle mode grants the STANDBY_REPLICATION role when checkGrantRole approves it, and
            // otherwise four system privileges directly.
            if (grantRole) {
                userAccessor.grantRole(username,
                    Collections.singletonList("STANDBY_REPLICATION"));
            } else {
                userAccessor.grantGlobalPrivilege(username,
                    Arrays.asList(OracleSystemPrivilege.SELECT_ANY_TABLE,
                        OracleSystemPrivilege.SELECT_ANY_DICTIONARY,
                        OracleSystemPrivilege.SELECT_ANY_SEQUENCE,
                        OracleSystemPrivilege.CREATE_SESSION));
            }
        }
    }

    private boolean checkGrantRole(ObTenantEntity tenant, UserAccessor userAccessor) {
        ObClusterEntity cluster = tenant.getObCluster();
        // 4.2.1及之前版本
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.2.2.0")) {
            return false;
        }

        try {
            ObRole role = userAccessor.getRole("STANDBY_REPLICATION");
            // 检查角色拥有创建session的权限
            List<GlobalPrivilege> globalPrivileges = role.getGlobalPrivileges();
            List<OracleSystemPrivilege> systemPrivileges = globalPrivileges.stream().map(
                GlobalPrivilege::asOracle).collect(Collectors.toList());
            if (!systemPrivileges.contains(OracleSystemPrivilege.CREATE_SESSION)) {
                log.warn("Role {} has not {} privilege", "STANDBY_REPLICATION",
                    OracleSystemPrivilege.CREATE_SESSION);
                return false;
            }

            // The required object names come from configuration; if that set is empty, containsAll
            // is true and the role is accepted after only the CREATE_SESSION check.
            Set<String> requiredPrivilegeObjects = Beans.propertyManager().getStandbyReplicRolePrivilegeObjects();
            Set<String> actualPrivilegeObjects = role.getObjectPrivileges().stream()
                .filter(p -> requiredPrivilegeObjects.contains(p.getObject().getObjectName()) && p.getPrivileges()
                    .contains(ObjectPrivilegeType.SELECT))
                .map(p -> p.getObject().getObjectName()).collect(
                    Collectors.toSet());
            if (actualPrivilegeObjects.containsAll(requiredPrivilegeObjects)) {
                return true;
            }
            // The difference is computed only to log which required objects lack SELECT on the
            // role.
            Sets.SetView<String> absentPrivileges = Sets.difference(requiredPrivilegeObjects, actualPrivilegeObjects);
            log.warn("Role {} have not SELECT privilege of objects {}", "STANDBY_REPLICATION",
                absentPrivileges);
        } catch (Exception ex) {
            log.warn("Check grant role failed! error msg:{}", ex.getMessage());
        }
        return false;
    }

    @Override
    public Context rollback(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        // Acts only when run created or reset the user; the reuse path leaves no flag, so nothing
        // is dropped.
        if (ctx.get(CREATE_USER_FLAG) != null) {
            ObTenantEntity primary = Beans.tenantDaoManager().findRootPrimaryTenant(tenantId).orElse(null);
            ExceptionUtils
                .require(primary != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND, tenantId);
            String username = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_USERNAME);
            log.info("Begin drop user {} for tenant {}", username, primary.getName());
            UserAccessor accessor = Beans.obAccessorFactory().createObAccessor(primary.getId()).user();
            // A user that is already gone is tolerated, so rollback can run more than once.
            ObUser user = accessor.getUser(username).orElse(null);
            if (user == null) {
                log.info("User {} for tenant {} does not exist, no need to drop.", username, primary.getName());
            } else {
                accessor.dropUser(username);
            }
            // The flag is cleared right after the drop, before credential cleanup.
            ctx.remove(CREATE_USER_FLAG);
            log.info("Success drop user {} for tenant {}", username, primary.getName());
            // Deletes the stored credentials for this username in every tenant that the DAO lists
            // in this tenant's standby relation.
            List<ObTenantEntity> tenants = Beans.tenantDaoManager().listAllTenantsInSameStandbyRelation(tenantId);
            tenants.forEach(t -> removeObJdbcCredential(t, username));
        }
        return ctx;
    }

    /**
     * Writes the credential through createOrReplaceCredential with validation turned off, so an
     * existing entry for the same target is replaced.
     */
    private void createObJdbcCredential(ObTenantEntity tenant, String username, String password) {
        log.info("Begin to create ob credential for tenant:{}, username:{}", tenant.getName(), username);
        CreateCredentialParam request = new CreateCredentialParam();
        ObClusterEntity obCluster = tenant.getObCluster();
        request.setTargetType(AccessTargetType.OB);
        request.setValidate(false);
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(obCluster.getId())
            .clusterName(obCluster.getName()).tenantName(tenant.getName()).username(username).password(password)
            .build());
        CredentialService credentialService = Beans.credentialService();
        credentialService.createOrReplaceCredential(request);
        log.info("Success to create ob credential for tenant:{}, username:{}", tenant.getName(), username);
    }

    private void removeObJdbcCredential(ObTenantEntity tenant, String username) {
        CredentialService credentialService = Beans.credentialService();
        log.info("Begin remove credential for user {} of tenant:{}", username, tenant.getName());
        // Matches OB credentials by cluster name, tenant name and username, and deletes every
        // match, not just the first.
        SearchCredentialParam param = SearchCredentialParam.builder()
            .resourceType(AccessTargetType.OB)
            .clusterName(tenant.getObCluster().getName())
            .tenantName(tenant.getName())
            .username(username)
            .build();
        List<Credential> credentials = credentialService.listCredentials(param);
        credentials.forEach(c -> credentialService.deleteCredential(c.getId()));
        log.info("Success remove credential for user {} of tenant:{}", username, tenant.getName());
    }

    @Override
    public int getRetryCount() {
        // Allows two retries of this subtask.
        return 2;
    }

    @Override
    public void cancel() {}

}
