/*
 * Makes sure the root primary tenant of a standby relation has a read-only user, and that a
 * credential for that user is stored. run finds the root primary and then works under a
 * distributed lock keyed by that primary. It takes one of three routes: a custom password from the
 * context, reuse of a STANDBYRO-prefixed user whose password is already stored, or creating or
 * resetting a user with a generated password. Creating or resetting grants privileges that depend
 * on the tenant mode, saves credentials for the tenants in the same standby relation, and writes
 * the username and password back into the context. rollback undoes the user and those credentials
 * only when the context flag set at creation is present.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.google.common.collect.Sets;
import com.veldevel.ocp.common.util.PasswordUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.IamOperationManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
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
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McCreateStandbyTenantUserTask implements Subtask {

    /**
     * Context key whose presence means this run created the user rather than reusing or resetting
     * one; rollback checks only that it is non-null, and the stored value is the string "true".
     */
    private static final String CREATE_USER_FLAG = "create_readonly_user_flag";

    /**
     * Database on which MySQL-mode tenants get SELECT in grantPrivilegeForUser.
     */
    private static final String OCEANBASE_DATABASE_NAME = "oceanbase";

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
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();

        ObTenantEntity tenant = Beans.tenantDaoManager()
                .nullSafeGetTenant(tenantId);
        // The standby tenant is resolved to the root primary of its relation, because the
        // read-only user lives on the primary; a null result stops the task with an error naming
        // the tenant.
        McObTenant primary =
                mcObTenantOperationManager.findRootPrimaryTenant(tenant.getObCluster().getName(), tenantId);
        ExceptionUtils.require(primary != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND, tenant.getName());
        LockManager lockManager = (LockManager) BeanUtils.getBean("mcLockManager");
        // Lock key is per primary, so standby creations that share a primary run one at a time and
        // cannot both pick a new username or reset the same password; e.g. OCP cluster 3, tenant
        // 1002 gives "create_standby_tenant_user_lock_3_1002".
        String lockKey =
                String.format("create_standby_tenant_user_lock_%s", primary.getOcpClusterId() + "_" + primary.getTenantId());
        lockManager.executeWhileLocked(lockKey, 10000, 1200,
                () -> createStandbyTenantUser(ctx, tenant, primary));
        return ctx;
    }

    /**
     * Chooses between the custom-password route and the lookup route; both leave the username and
     * password in the context for later steps.
     */
    private Context createStandbyTenantUser(Context ctx, ObTenantEntity tenant, McObTenant primary) {
        String customPassword = ctx.get(ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        // With a custom password, the username is taken from the context as given and no existing
        // STANDBYRO users are looked up; that user is created, or has its password reset, on the
        // primary.
        if (StringUtils.isNotEmpty(customPassword)) {
            String username = ctx.get(ContextKey.STANDBY_TENANT_READONLY_USERNAME);
            createReadonlyUserForPrimary(ctx, primary, username, customPassword);
            return ctx;
        }

        ObJdbcSecret secret = getReadonlyUserSecret(primary);
        String password = secret.getPassword();
        // An empty password means getReadonlyUserSecret found no stored credential and returned a
        // fresh, unused username, or one to reset.
        if (StringUtils.isEmpty(password)) {
            // User not exists or user exists but no creds found.
            // Create a new user for readonly, or reset password for existing readonly user.
            createReadonlyUserForPrimary(ctx, primary, secret.getUsername(), null);
        } else {
            // User and creds already exist, create ob credential for new standby tenant.
            ctx.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, secret.getUsername());
            ctx.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, password);
            // Only the credential for this new standby tenant is stored here; the user on the
            // primary is left unchanged.
            createObJdbcCredential(tenant, secret.getUsername(), password);
        }
        return ctx;
    }

    /**
     * Stores the credential through CredentialService with validation off; createOrReplace means a
     * retried run overwrites the earlier entry instead of failing.
     */
    private void createObJdbcCredential(ObTenantEntity tenant, String username, String password) {
        log.info("Begin to create ob credential for tenant:{}, username:{}", tenant.getName(), username);
        CreateCredentialParam request = new CreateCredentialParam();
        ObClusterEntity obCluster = tenant.getObCluster();
        request.setTargetType(AccessTargetType.OB);
        request.setValidate(false);
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .clusterId(obCluster.getId())
                .clusterName(obCluster.getName())
                .tenantName(tenant.getName())
                .username(username)
                .password(password)
                .build());
        CredentialService credentialService = Beans.credentialService();
        credentialService.createOrReplaceCredential(request);
        log.info("Success to create ob credential for tenant:{}, username:{}", tenant.getName(), username);
    }

    /**
     * Saves the credential through the IAM manager of the tenant's own OCP cluster; the cluster id
     * comes from the primary cluster looked up by the tenant's cluster name, while the tenant id
     * comes from the tenant itself.
     */
    private void createObJdbcCredential(McObTenant tenant, String username, String password) {
        log.info("Begin to create ob credential for tenant:{}, username:{}", tenant.getTenantName(), username);

        IamOperationManager iamOperationManager =
                OcpMultiClusterOperationManagers.getIamOperationManager(tenant.getOcpClusterId());
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();

        McObCluster cluster = mcObClusterOperationManager.getPrimaryMcObClusterByName(tenant.getClusterName());
        ObJdbcSecret jdbcSecret = ObJdbcSecret.builder()
                .tenantId(tenant.getTenantId())
                .clusterId(cluster.getOcpObClusterId())
                .clusterName(tenant.getClusterName())
                .tenantName(tenant.getTenantName())
                .username(username)
                .password(password)
                .build();
        iamOperationManager.saveObCredential(jdbcSecret);
        log.info("Success to create ob credential for tenant:{}, username:{}", tenant.getTenantName(), username);
    }

    private void createReadonlyUserForPrimary(Context ctx, McObTenant primary, String username, String customPasswd) {
        log.info("Primary tenant {} readonly user credential not found, begin to create", primary.getTenantName());

        // A null or empty custom password falls back to a generated random password.
        String password = StringUtils.isEmpty(customPasswd)
                ? PasswordUtils.generateRandomPasswordWithoutQuote()
                : customPasswd;

        createReadonlyUserForPrimary0(ctx, primary, username, password);

        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        List<McObTenant> tenants = mcObTenantOperationManager.listAllTenantsInSameStandbyRelation(
                primary.getClusterName(), primary.getTenantId());

        // Every tenant listed in the standby relation gets the same username and password, each
        // saved through its own OCP cluster's IAM manager.
        tenants.forEach(t -> createObJdbcCredential(t, username, password));
        log.info("Success to create primary tenant {} readonly user credential", primary.getTenantName());
    }

    /**
     * Works against the primary tenant: an existing user keeps its account but gets the new
     * password, and a missing one is created; then privileges are granted.
     */
    private void createReadonlyUserForPrimary0(Context ctx, McObTenant tenant,
                                               String username, String password) {

        log.info("Begin to create readonly user {} for tenant {}", username, tenant.getTenantName());

        McObTenantAccessorFactory accessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
        UserAccessor userAccessor = accessorFactory.createObAccessor(tenant.getClusterName(), tenant.getTenantId()).user();
        Optional<ObUser> standbyroUserOptional = userAccessor.getUser(username);
        if (standbyroUserOptional.isPresent()) {
            userAccessor.alterPassword(username, password);
        } else {
            userAccessor.createUser(username, password);
        }
        log.info("Create readonly user for tenant {} success, begin to grant readonly privilege",
                tenant.getTenantName());
        // The flag is set before privileges are granted, so a failed grant still lets rollback
        // drop the user. It is set only when the user was created here, so an existing user is kept.
        if (!standbyroUserOptional.isPresent()) {
            ctx.put(CREATE_USER_FLAG, Boolean.TRUE.toString());
        }
        // Rollback later reads this username to know which user to drop and whose credentials to
        // remove.
        ctx.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, username);
        ctx.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, password);

        // Granting runs after the context is filled, so a failed grant still leaves rollback the
        // username it needs.
        grantPrivilegeForUser(username, tenant, userAccessor);
        log.info("Success to grant readonly privilege to user:{}", username);
    }

    private void grantPrivilegeForUser(String username, McObTenant tenant, UserAccessor userAccessor) {
        // MySQL mode only gets SELECT on the oceanbase database; any other mode gets either the
        // STANDBY_REPLICATION role or four system privileges granted directly.
        if (TenantMode.MYSQL.equals(tenant.getMode())) {
            userAccessor.grantDbPrivilege(username,
                    OCEANBASE_DATABASE_NAME, Collections.singletonList(DbPrivType.SELECT));
        } else {
            boolean grantRole = checkGrantRole(tenant, userAccessor);
            if (grantRole) {
                userAccessor.grantRole(username, Collections.singletonList("STANDBY_REPLICATION"));
            } else {
                userAccessor.grantGlobalPrivilege(username, Arrays.asList(
                        OracleSystemPrivilege.SELECT_ANY_TABLE,
                        OracleSystemPrivilege.SELECT_ANY_DICTIONARY,
                        OracleSystemPrivilege.SELECT_ANY_SEQUENCE,
                        OracleSystemPrivilege.CREATE_SESSION));
            }
        }
    }

    private boolean checkGrantRole(McObTenant tenant, UserAccessor userAccessor) {
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        McObCluster cluster = mcObClusterOperationManager.getPrimaryMcObClusterByName(tenant.getClusterName());
        // The version is read from the primary cluster found by the tenant's cluster name.
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.2.2.0")) {
            return false;
        }
        try {
            // since 4.2.2.0 role is ready.
            ObRole role = userAccessor.getRole("STANDBY_REPLICATION");
            List<GlobalPrivilege> globalPrivileges = role.getGlobalPrivileges();
            List<OracleSystemPrivilege> systemPrivileges = globalPrivileges.stream()
                    .map(GlobalPrivilege::asOracle)
                    .collect(Collectors.toList());
            if (!systemPrivileges.contains(OracleSystemPrivilege.CREATE_SESSION)) {
                log.warn("Role {} has not {} privilege", "STANDBY_REPLICATION",
                        OracleSystemPrivilege.CREATE_SESSION);
                return false;
            }
            Set<String> requiredPrivilegeObjects =
                    Beans.propertyManager().getStandbyReplicRolePrivilegeObjects();
            // Keeps only required objects on which the role has SELECT; e.g. required {A, B} with
            // SELECT on A and only INSERT on B gives {A}, so B is logged as absent and the check
            // fails. An empty required set always passes.
            Set<String> actualPrivilegeObjects = role.getObjectPrivileges().stream()
                    .filter(p -> requiredPrivilegeObjects.contains(p.getObject().getObjectName())
                            && p.getPrivileges().contains(ObjectPrivilegeType.SELECT))
                    .map(p -> p.getObject().getObjectName())
                    .collect(Collectors.toSet());

            if (actualPrivilegeObjects.containsAll(requiredPrivilegeObjects)) {
                return true;
            }
            Set<String> absentPrivileges = Sets.difference(requiredPrivilegeObjects, actualPrivilegeObjects);
            log.warn("Role {} have not SELECT privilege of objects {}", "STANDBY_REPLICATION",
                    absentPrivileges);
            return false;
        } catch (Exception ex) {
            log.warn("Check grant role failed! error msg:{}", ex.getMessage());
            return false;
        }
    }

    /**
     * Lists primary users whose names start with STANDBYRO, sorted by string order, and returns
     * the first one whose password is stored in IAM. If none has one, it returns only a new
     * username without a password.
     */
    private ObJdbcSecret getReadonlyUserSecret(McObTenant primary) {
        McObTenantAccessorFactory accessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
        UserAccessor userAccessor = accessorFactory.createObAccessor(primary.getClusterName(), primary.getTenantId()).user();
        String prefix = "STANDBYRO";
        List<String> usernames = userAccessor.listUsers().stream()
                .map(ObUser::getUserName)
                .filter(u -> u.startsWith(prefix))
                .sorted()
                .collect(Collectors.toList());
        log.info("Readonly users [{}] exists in tenant  {}", usernames, primary.getTenantName());
        for (String username : usernames) {
            ObJdbcSecret secret = findReadonlyUserSecret(primary, username);
            if (secret != null)
                return secret;
        }
        log.info("Can't find credential of readonly users [{}]", usernames);
        String username = prefix;
        int idx = 0;
        // Picks the first free name: STANDBYRO, then STANDBYRO_0, STANDBYRO_1 and so on; e.g. with
        // STANDBYRO and STANDBYRO_0 taken, the loop ends at STANDBYRO_1.
        while (usernames.contains(username)) {
            username = prefix + "_" + idx;
            idx++;
        }
        log.info("Generate a new readonly username for creating:{}", username);
        return ObJdbcSecret.builder().tenantName(primary.getTenantName())
                .username(username)
                .build();
    }

    /**
     * Returns null when IAM holds no password for this user on the primary, so the caller tries
     * the next candidate.
     */
    private ObJdbcSecret findReadonlyUserSecret(McObTenant primary, String username) {
        IamOperationManager iamOperationManager =
                OcpMultiClusterOperationManagers.getIamOperationManager(primary.getOcpClusterId());
        String password = iamOperationManager.acquireTenantPassword(primary.getClusterName(), primary.getTenantName(),
                username).orElse(null);

        return password == null ? null
                : ObJdbcSecret.builder().clusterName(primary.getClusterName())
                .tenantName(primary.getTenantName())
                .username(username)
                .password(password)
                .build();
    }

    @Override
    public Context rollback(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        // The user is dropped only when this run created it. Otherwise the
        // user is shared and must stay.
        if (ctx.get(CREATE_USER_FLAG) != null) {
            ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
            McObTenantOperationManager mcObTenantOperationManager =
                    OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
            McObTenant primary =
                    mcObTenantOperationManager.findRootPrimaryTenant(tenant.getObCluster().getName(), tenantId);
            ExceptionUtils.require(primary != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND, tenant.getName());

            // The username was stored in the context by the run that set the flag.
            String username = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_USERNAME);
            log.info("Begin drop user {} for tenant {}", username, primary.getTenantName());

            McObTenantAccessorFactory accessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
            UserAccessor accessor =
                    accessorFactory.createObAccessor(primary.getClusterName(), primary.getTenantId()).user();
            // Dropping only an existing user lets rollback proceed when the user is already gone.
            ObUser user = accessor.getUser(username).orElse(null);
            if (user == null) {
                log.info("User {} for tenant {} does not exist, no need to drop.", username, primary.getTenantName());
            } else {
                accessor.dropUser(username);
            }
            log.info("Success drop user {} for tenant {}", username, primary.getTenantName());

            List<McObTenant> tenants = mcObTenantOperationManager.listAllTenantsInSameStandbyRelation(
                    primary.getClusterName(), primary.getTenantId());

            // Removes the credential for this username from each tenant in the standby relation,
            // matching what createReadonlyUserForPrimary saved.
            tenants.forEach(t -> removeObJdbcCredential(t, username));
            // Clearing the flag makes a repeated rollback do nothing.
            ctx.remove(CREATE_USER_FLAG);
        }
        return ctx;
    }

    private void removeObJdbcCredential(McObTenant tenant, String username) {
        log.info("Begin remove credential for user {} of tenant:{}", username, tenant.getTenantName());
        IamOperationManager iamOperationManager =
                OcpMultiClusterOperationManagers.getIamOperationManager(tenant.getOcpClusterId());
        iamOperationManager.removeObCredential(tenant.getClusterName(), tenant.getTenantName(), username);
        log.info("Success remove credential for user {} of tenant:{}", username, tenant.getTenantName());
    }

    @Override
    public int getRetryCount() {
        // Allows two retries; the per-primary lock and the createOrReplace credential call let a
        // retried run repeat its steps.
        return 2;
    }

    /**
     * Nothing runs outside run and rollback, so cancel does nothing.
     */
    @Override
    public void cancel() {
    }

}
