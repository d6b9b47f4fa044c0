/*
 * Manages local user accounts: lookup, creation, update, soft deletion, locking, credential
 * expiry, password changes and listing. Each mutating method loads a UserEntity through a
 * nullSafeGet helper, checks it against the account rules, saves it through UserRepository and
 * returns it as a User built by mapToModel. After the save, side effects follow: rate-limit
 * policies keyed by the user id, access-key updates, and the ending of the user's sessions through
 * jdbcSessionManager. Passwords are hashed with the shared encoder that init creates after
 * injection.
 */
package com.veldevel.ocp.service.iam.user;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.RegExChecker;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserBaseEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;
import com.veldevel.ocp.core.metadb.repo.organization.repository.OrganizationRepository;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.util.CustomBCryptPasswordEncoder;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyInfo;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyParam;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitPolicyService;
import com.veldevel.ocp.service.iam.user.model.CreateUserRequest;
import com.veldevel.ocp.service.iam.user.model.SimpleUserInfo;
import com.veldevel.ocp.service.iam.user.model.UpdateUserRequest;
import com.veldevel.ocp.service.iam.user.model.User;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    /**
     * Usernames that validateUsername refuses for new accounts.
     */
    @Value("${ocp.iam.preserved.username.list:admin}")
    private final String[] preservedUsernameList = new String[] {"admin", "sys", "ocp_monitor"};
    /**
     * Usernames whose role set updateUser refuses to change. listAllUserSimpleInfo also leaves
     * these names out, except admin.
     */
    @Value("${ocp.iam.role.forbidden.update.username.list:admin}")
    private final List<String> forbiddenUpdateUsernameList = Arrays.asList("admin", "system");
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private PasswordChangeService passwordChangeService;
    @Autowired
    private RateLimitPolicyService rateLimitPolicyService;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private SpringJdbcSessionManager jdbcSessionManager;
    @Autowired
    private UserAccessKeyService userAccessKeyService;
    @Autowired
    private ResourceFilterHelper resourceFilterHelper;
    @Autowired
    private OrganizationRepository organizationRepository;
    /**
     * Not injected; init builds it, so hashing and matching depend on init having run.
     */
    private CustomBCryptPasswordEncoder encoder;

    @PostConstruct
    public void init() {
        this.encoder = new CustomBCryptPasswordEncoder();
    }

    /**
     * Escapes wildcards so that characters such as % or _ in the filter match literally, and
     * passes only the user ids that ResourceFilterHelper marks accessible. Organization names are
     * fetched in one query for the whole page, not once per user. A user whose organization id is
     * missing from that map gets a null organization.
     */
    @Transactional(rollbackFor = Exception.class)
    public Page<User> findAll(List<Long> organizationIds, String username, Pageable pageable) {
        String usernameLike = SqlUtils.escapeWildcards(username);
        ResourceArrayList accessibleUserIds = resourceFilterHelper.getAccessibleResources(ResourceType.USER);
        Page<UserEntity> userEntities = userRepository.findAllByUsernameAndEnabledAndHiddenFalse(organizationIds,
                usernameLike, accessibleUserIds, pageable);
        // Null ids are dropped and duplicates are collapsed, so each organization is looked up
        // only once.
        List<Long> userOrganizationIds = userEntities.getContent()
            .stream()
            .map(UserEntity::getOrganizationId)
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        Map<Long, String> organizationNames = getOrganizationNames(userOrganizationIds);
        return userEntities.map(entity -> {
            User user = mapToModel(entity);
            user.setOrganization(organizationNames.get(entity.getOrganizationId()));
            return user;
        });
    }

    private Map<Long, String> getOrganizationNames(List<Long> organizationIds) {
        List<OrganizationEntity> organizations = organizationRepository.findOrganizationEntitiesByIdIn(organizationIds);
        // Keys are organization ids. Collectors.toMap throws if two returned entities share an id.
        return organizations.stream()
            .collect(Collectors.toMap(OrganizationEntity::getId, OrganizationEntity::getName));
    }

    /**
     * Throws NotFoundException through nullSafeGet for an unknown id. The organization name is set
     * only when that organization still exists.
     */
    @Transactional(rollbackFor = Exception.class)
    public User findUser(long id) {
        User user = mapToModel(nullSafeGet(id));
        Optional<OrganizationEntity> organizationEntityById =
                organizationRepository.findOrganizationEntityById(user.getOrganizationId());
        organizationEntityById.ifPresent(organizationEntity -> {
            user.setOrganization(organizationEntity.getName());
        });
        return user;
    }

    /**
     * Returns the stored value, which createUser and changePasswordInner write as an encoder hash,
     * not plaintext.
     */
    public String getUserPassword(long id) {
        return nullSafeGet(id).getPassword();
    }

    @Transactional(rollbackFor = Exception.class)
    public User findUser(String username) {
        return mapToModel(nullSafeGet(username));
    }

    /**
     * Usernames with no match are left out silently, so the list can be shorter than the input.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<User> findUsers(Collection<String> usernames) {
        return userRepository.findByUsernameIn(usernames).stream().map(
                this::mapToModel
        ).collect(Collectors.toList());
    }

    /**
     * No filtering on enabled, hidden or accessible users; every row is mapped.
     */
    public List<User> findAllUsers() {
        return userRepository.findAll().stream().map(this::mapToModel).collect(Collectors.toList());
    }

    @Transactional
    public AuthenticatedUser findAuthenticatedUser(String username) {
        UserEntity userEntity = nullSafeGet(username);
        // The organization is resolved through OrganizationService, and its id goes into the
        // AuthenticatedUser.
        Organization organization = organizationService.findOrganizationById(userEntity.getOrganizationId());
        log.info("user {} login with organization {}", userEntity.getId(), organization.getId());
        return new AuthenticatedUser(userEntity, organization.getId());
    }

    /**
     * Validation runs before anything is built, in a fixed order: username, then password, then
     * email. The entity is saved first, because the rate-limit policies are keyed by the generated
     * id. A failure in addNewPolicies rolls the insert back under the transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public User createUser(CreateUserRequest request) {
        validateUsername(request.getUsername());
        // The plaintext is recovered first, because the regex check and the hashing both need it.
        String rawPassword = SensitiveDataUtils.decryptIfNeeded(request.getPassword());
        // use the password as given, without decryption
        if (request.isSkipPasswordDecryp()) {
            rawPassword = request.getPassword();
        }
        validatePassword(rawPassword);
        validateEmail(request.getEmail());

        UserEntity entity = new UserEntity();
        entity.setUsername(request.getUsername());
        // Only the hash is persisted.
        entity.setPassword(encoder.encode(rawPassword));
        entity.setEnabled(true);
        entity.setCredentialsExpired(false);
        entity.setAccountExpired(false);
        entity.setAccountLocked(false);

        entity.setEmail(request.getEmail());
        entity.setMobile(request.getMobile());
        entity.setDepartment(request.getDepartment());
        entity.setOrganization(request.getOrganization());
        entity.setOrganizationId(request.getOrganizationId());
        // An explicit organization id wins; the name is looked up only when the id is absent.
        if (request.getOrganization() != null && request.getOrganizationId() == null) {
            OrganizationEntity organizationEntity =
                    organizationService.findOrganizationByName(request.getOrganization());
            entity.setOrganizationId(organizationEntity.getId());
        }

        entity.setDescription(request.getDescription());
        Set<Long> requestRoles = request.getRoles();
        // A null or empty role set gives the user no roles. nullSafeGet throws only when no id
        // matches at all, so a set where only some ids exist keeps just the matching roles.
        entity.setRoles(CollectionUtils.isNotEmpty(requestRoles)
                ? Sets.newHashSet(nullSafeGet(requestRoles)) : new HashSet<RoleEntity>());

        // batchUpdateCredentialExpiredUsers only expires users with origin LOCAL.
        entity.setOrigin("LOCAL");
        entity.setHidden(request.isHidden());
        entity.setNeedChangePassword(false);
        // Starts the clock that batchUpdateCredentialExpiredUsers compares against its time point.
        entity.setLastPasswordChangeTime(OffsetDateTime.now());
        UserEntity created = userRepository.save(entity);
        log.info("Created user: {} {}", created.getId(), created.getUsername());
        User user = mapToModel(created);
        addNewPolicies(user, request.getRateLimit());
        return user;
    }

    @Transactional(rollbackFor = Exception.class)
    public User updateUser(long id, UpdateUserRequest request) {
        UserEntity entity = nullSafeGet(id);
        // The email is re-validated and replaced only when it is non-empty and differs ignoring
        // case. An empty value keeps the old email, and a change of case alone is not applied.
        if (StringUtils.isNotEmpty(request.getEmail()) && !request.getEmail().equalsIgnoreCase(entity.getEmail())) {
            validateEmail(request.getEmail());
            entity.setEmail(request.getEmail());
        }
        // Unlike email, these fields are overwritten on every update, and an empty value clears
        // them to null.
        entity.setMobile(StringUtils.isEmpty(request.getMobile()) ? null : request.getMobile());
        entity.setDepartment(StringUtils.isEmpty(request.getDepartment()) ? null : request.getDepartment());
        entity.setOrganization(StringUtils.isEmpty(request.getOrganization()) ? null : request.getOrganization());
        entity.setDescription(StringUtils.isEmpty(request.getDescription()) ? null : request.getDescription());
        boolean rolesModified = false;
        Long requestOrganizationId = request.getOrganizationId();
        // The organization changes only for a non-null id that differs from the current one. The
        // role check below then uses the possibly new organization.
        boolean orgModified = requestOrganizationId != null && !requestOrganizationId.equals(entity.getOrganizationId());
        if (orgModified) {
            entity.setOrganizationId(requestOrganizationId);
        }
        Set<Long> newRoleIds = request.getRoles();
        // A null or empty role set clears every role. Otherwise the roles must belong to the
        // user's organization, and they are replaced only when the id sets differ.
        if (CollectionUtils.isNotEmpty(newRoleIds)) {
            validateRolesForOrganization(entity.getOrganizationId(), newRoleIds);
            Set<Long> currentRoleIds =
                    entity.getRoles().stream().map(RoleEntity::getId).collect(Collectors.toSet());
            // Example: current roles {1,2} and requested {2,1} give equal sizes and containment,
            // so nothing changes. Requested {1,3} fails containment and marks the roles as
            // modified.
            rolesModified = newRoleIds.size() != currentRoleIds.size() || !currentRoleIds.containsAll(newRoleIds);
            if (rolesModified) {
                if (forbiddenUpdateUsernameList.contains(entity.getUsername())) {
                    // The false condition makes this check reject any change of roles for a listed
                    // username.
                    ExceptionUtils.forbidden(false, ErrorCodes.IAM_SYSTEM_CHANGE_ROLE_NOT_ALLOWED,
                            entity.getUsername());
                }
                entity.setRoles(nullSafeGet(newRoleIds));
            }
        } else {
            // remove all roles from this user
            rolesModified = CollectionUtils.isNotEmpty(entity.getRoles());
            // Clearing is refused for listed usernames only when roles actually exist. Clearing an
            // already empty set passes.
            ExceptionUtils.forbidden(!rolesModified || !forbiddenUpdateUsernameList.contains(entity.getUsername()),
                    ErrorCodes.IAM_SYSTEM_CHANGE_ROLE_NOT_ALLOWED, entity.getUsername());
            entity.setRoles(new ArrayList<>());
        }

        UserEntity updated = userRepository.save(entity);
        log.info("Updated user: {} {}", updated.getId(), updated.getUsername());
        User user = mapToModel(updated);
        // Runs on every update, so a null rate-limit parameter removes all existing policies.
        updateRateLimitPolicy(user, request.getRateLimit());
        // Runs after the save so that the user signs in again and sessions built on the old role
        // set end.
        if (rolesModified) {
            jdbcSessionManager.cleanSessionsByUsername(entity.getUsername());
        }
        return user;
    }

    /**
     * Every requested role id must be among the roles owned by the given organization, or the
     * request is rejected.
     */
    private void validateRolesForOrganization(Long requestOrganizationId, Set<Long> newRoleIds) {
        List<RoleEntity> rolesInOrganization = roleRepository.findAllByOrganizationId(requestOrganizationId);
        Set<Long> validRoleIds = rolesInOrganization.stream().map(RoleEntity::getId).collect(Collectors.toSet());
        ExceptionUtils.require(validRoleIds.containsAll(newRoleIds), ErrorCodes.IAM_ROLE_NOT_PERMITTED_IN_ORGANIZATION);
    }

    /**
     * Soft-deletes the user. Protected accounts and the caller's own account are refused. The
     * username and email get a deleted suffix so the originals can be registered again, and the
     * original values are kept in the description.
     */
    @Transactional(rollbackFor = Exception.class)
    public void disableUser(long id) {
        UserEntity entity = nullSafeGet(id);

        ExceptionUtils.unExpected(!entity.isAccountProtected(), ErrorCodes.IAM_SYSTEM_ACCOUNT_CANNOT_DELETE,
                entity.getUsername());
        // Captured before the rename, because sessions and the description must refer to the
        // original name.
        String username = entity.getUsername();
        authenticationFacade.currentUserName();
        ExceptionUtils.unExpected(!username.equals(authenticationFacade.currentUserName()),
                ErrorCodes.IAM_ACCOUNT_CANNOT_DELETE_ONESELF);

        String email = entity.getEmail();
        OffsetDateTime now = OffsetDateTime.now();

        // 64 and 128 are the maximum lengths passed to buildDeletedValue for the username and
        // email fields.
        entity.setUsername(buildDeletedValue(username, 64, now));
        entity.setEmail(buildDeletedValue(email, 128, now));
        entity.setDescription(getDeletedDescription(username, email, entity.getDescription(), now));
        entity.setEnabled(false);
        userRepository.save(entity);
        // Access keys are disabled and sessions are ended only after the entity is saved.
        userAccessKeyService.disabledUserAllAccessKey(id);
        jdbcSessionManager.cleanSessionsByUsername(username);
        log.info("Disabled user: {} {}", entity.getId(), entity.getUsername());
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteUserByIdAndNameNotAccess(long id, String username) {
        userRepository.deleteById(id);
        jdbcSessionManager.cleanSessionsByUsername(username);
        log.info("delete user success userId: {} name:{}", id, username);
    }

    @Transactional(rollbackFor = Exception.class)
    public void lockUser(long id) {
        UserEntity entity = nullSafeGet(id);
        ExceptionUtils.unExpected(!entity.isAccountProtected(), ErrorCodes.IAM_SYSTEM_ACCOUNT_CANNOT_LOCK,
                entity.getUsername());
        entity.setAccountLocked(true);
        // A null expiry time makes the lock last until unLockUser clears it.
        entity.setLockExpiredTime(null);
        userRepository.save(entity);
        jdbcSessionManager.cleanSessionsByUsername(entity.getUsername());
        log.info("Locked user: {} {}", entity.getId(), entity.getUsername());
    }

    /**
     * Loads every user and keeps those that are unprotected, not yet expired, of LOCAL origin and
     * last changed before timePoint. peek sets the expired flag on each kept entity before it is
     * saved. Example: a LOCAL user whose password changed before timePoint is marked and counted,
     * while a protected account is skipped.
     */
    @Transactional(rollbackFor = Exception.class)
    public int batchUpdateCredentialExpiredUsers(OffsetDateTime timePoint) {
        List<UserEntity> userEntityList = userRepository.findAll();

        List<UserEntity> expiredUsers = userEntityList.stream()
                .filter(user -> !user.isAccountProtected())
                .filter(user -> !user.isCredentialsExpired())
                .filter(user -> "LOCAL".equals(user.getOrigin()))
                .filter(user -> user.getLastPasswordChangeTime().isBefore(timePoint))
                .peek(user -> user.setCredentialsExpired(true))
                .collect(Collectors.toList());
        // No users match, so the method returns 0 without saving or touching sessions.
        if (CollectionUtils.isEmpty(expiredUsers)) {
            return 0;
        }
        userRepository.saveAll(expiredUsers);

        List<String> usernameList = expiredUsers.stream().map(UserBaseEntity::getUsername).collect(Collectors.toList());
        jdbcSessionManager.cleanSessionsByUsernameList(usernameList);
        log.info("batch update credential expired users: {}", usernameList);
        return usernameList.size();
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean updateCredentialExpiredUser(Long id) {
        // Unboxing means a null id throws NullPointerException before any lookup.
        UserEntity entity = nullSafeGet(id.longValue());
        // Protected accounts are left unchanged, and false tells the caller nothing was done.
        if (entity.isAccountProtected()) {
            return false;
        }
        entity.setCredentialsExpired(true);
        userRepository.save(entity);
        jdbcSessionManager.cleanSessionsByUsername(entity.getUsername());
        log.info("update credential expired user: {} {}", entity.getId(), entity.getUsername());
        return true;
    }

    /**
     * There is no protected-account check here, and sessions are left alone. The unlock time is
     * recorded, and the lock expiry is cleared to match lockUser.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unLockUser(long id) {
        UserEntity entity = nullSafeGet(id);
        entity.setAccountLocked(false);
        entity.setLockExpiredTime(null);
        entity.setLastUnlockTime(OffsetDateTime.now());
        userRepository.save(entity);
        log.info("Unlocked user: {} {}", entity.getId(), entity.getUsername());
    }

    @Transactional(rollbackFor = Exception.class)
    public void changePassword(long id, String newPassword) {
        // Recovers plaintext from a possibly encrypted value. changePasswordNoDecrypt is the entry
        // point for values that are already plaintext.
        String rawPassword = SensitiveDataUtils.decryptIfNeeded(newPassword);
        changePasswordInner(id, rawPassword);
    }

    @Transactional(rollbackFor = Exception.class)
    public void changePasswordNoDecrypt(long id, String newPassword) {
        changePasswordInner(id, newPassword);
    }

    /**
     * Carries no transaction of its own; it runs inside the transaction of whichever public method
     * calls it. It validates the format before loading the user, then rejects a password that
     * matches the current hash. After saving, it recalculates access keys from the old and new
     * hashes, records the old hash as a past password, and ends the user's sessions.
     */
    public void changePasswordInner(long id, String newPassword) {
        validatePassword(newPassword);

        UserEntity entity = nullSafeGet(id);

        String currentEncodedPassword = entity.getPassword();
        ExceptionUtils.illegalArgs(!encoder.matches(newPassword, currentEncodedPassword),
                ErrorCodes.IAM_NEW_PASSWORD_DUPLICATED);

        String newEncodedPassword = encoder.encode(newPassword);
        entity.setPassword(newEncodedPassword);
        entity.setLastPasswordChangeTime(OffsetDateTime.now());
        // A successful change lifts any expiry set by the batch or single expiry methods.
        entity.setCredentialsExpired(false);
        userRepository.save(entity);
        userAccessKeyService.recalculateForUser(id, currentEncodedPassword, newEncodedPassword);

        log.info("Changed password: {} {}", entity.getId(), entity.getUsername());
        passwordChangeService.savePasswordChange(entity.getUsername(), currentEncodedPassword);
        jdbcSessionManager.cleanSessionsByUsername(entity.getUsername());
    }

    public List<Long> findUserIdByRole(String role) {
        // A null or empty role name is rejected before querying.
        ExceptionUtils.require(StringUtils.isNotEmpty(role), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "role");
        Set<Long> userIds = userRepository.findUserIdByRoleName(role);
        // Converted from a set, so the order of the ids is not defined.
        return new ArrayList<>(userIds);
    }

    /**
     * Checks run in order: format, then reserved names, then existing users. Disabled users were
     * renamed by disableUser, so their old names do not collide.
     */
    private void validateUsername(String username) {
        ExceptionUtils.illegalArgs(RegExChecker.checkUsername(username), ErrorCodes.IAM_USERNAME_NOT_VALID, username);

        List<String> preservedNames = Arrays.asList(preservedUsernameList);
        ExceptionUtils.illegalArgs(!preservedNames.contains(username),
                ErrorCodes.IAM_SYSTEM_PRESERVED_USERNAME_NOT_ALLOWED, username);

        Optional<UserEntity> foundByUsername = userRepository.findByUsername(username);
        ExceptionUtils.illegalArgs(!foundByUsername.isPresent(), ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED,
                "Username", username);
    }

    private void validatePassword(String password) {
        ExceptionUtils.illegalArgs(RegExChecker.checkOcpPassword(password), ErrorCodes.IAM_PASSWORD_NOT_VALID);
    }

    private void validateEmail(String email) {
        Optional<UserEntity> foundByEmail = userRepository.findByEmail(email);
        // Only enabled users block an address; a disabled user with the same email is ignored.
        ExceptionUtils.illegalArgs(!foundByEmail.filter(UserEntity::isEnabled).isPresent(),
                ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED, "Email Address", email);
    }

    private UserEntity nullSafeGet(long id) throws NotFoundException {
        Optional<UserEntity> optionalUserEntity = userRepository.findById(id);
        // notFound throws when the lookup is empty, so get below is reached only when a user was
        // found.
        ExceptionUtils.notFound(optionalUserEntity.isPresent(), UserEntity.class.getSimpleName(), id);
        return optionalUserEntity.get();
    }

    private UserEntity nullSafeGet(String username) throws NotFoundException {
        Optional<UserEntity> entity = userRepository.findByUsername(username);
        ExceptionUtils.notFound(entity.isPresent(), UserEntity.class.getSimpleName(), username);
        return entity.get();
    }

    /**
     * Throws only when none of the ids resolve; a partial match returns just the roles that were
     * found.
     */
    Collection<RoleEntity> nullSafeGet(Set<Long> idList) throws NotFoundException {
        Collection<RoleEntity> entities = roleRepository.findAllById(idList);
        ExceptionUtils.notFound(ObjectUtils.isNotEmpty(entities), RoleEntity.class.getSimpleName(), idList);
        return entities;
    }

    /**
     * The single conversion point from entity to model, shared by every lookup and mutation.
     */
    User mapToModel(UserEntity entity) {
        return new User(entity);
    }

    private void updateRateLimitPolicy(User user, RateLimitPolicyParam policyParam) {
        // Replacement is remove then add, so a null parameter leaves the user with no policies.
        removeOldPolicies(String.valueOf(user.getId()));
        addNewPolicies(user, policyParam);
    }

    private void removeOldPolicies(String userId) {
        rateLimitPolicyService.removeAllPolicyByObject(RateLimitObjectType.USER, userId);
    }

    private void addNewPolicies(User user, RateLimitPolicyParam policyParam) {
        if (policyParam != null) {
            List<RateLimitPolicyInfo> policies = policyParam.getPolicies();
            // Setting policies while rate limiting is disabled is rejected. Disabled with an empty
            // list still reaches addRateLimitPolicy with that empty list.
            if (!policyParam.isEnable() && policies.size() > 0) {
                log.warn("RateLimiter is Disabled, but rate limit policies set:{}", policyParam);
                throw new com.veldevel.ocp.core.exception.IllegalArgumentException(
                        ErrorCodes.IAM_RATE_LIMIT_INVALID_CREATE_POLICY_PARAMETER, policyParam);
            }
            rateLimitPolicyService.addRateLimitPolicy(RateLimitObjectType.USER, String.valueOf(user.getId()),
                    policies);
        }
    }

    /**
     * The suffix carries the epoch milliseconds in hex. The value is cut so that value plus suffix
     * fits maxFieldLength. Example: epoch millis 1700000000000 gives " (deleted-18bcfe56800)", 22
     * characters. A 50-character name with a limit of 64 keeps 42 characters, for 64 in total.
     * "bob" stays whole: "bob (deleted-18bcfe56800)".
     */
    public static String buildDeletedValue(String value, int maxFieldLength, OffsetDateTime now) {
        String appendix = " (deleted-".concat(Long.toHexString(now.toInstant().toEpochMilli())).concat(")");
        int valueEndIndex = value.length() + appendix.length() > maxFieldLength ? maxFieldLength - appendix.length()
                : value.length();
        return value.substring(0, valueEndIndex).concat(appendix);
    }

    public String getDeletedDescription(String username, String email, String description, OffsetDateTime now) {
        // ImmutableMap keeps insertion order, so the output reads
        // username=…,email=…,deletedAt=…,description=…. ImmutableMap.of rejects null values, which
        // is why a null description is replaced with an empty string.
        String descriptionForDeletedUser = Joiner.on(",")
                .withKeyValueSeparator("=")
                .join(ImmutableMap.of(
                        "username", username,
                        "email", email,
                        "deletedAt", now.toString(),
                        "description", Optional.ofNullable(description).orElse("")));
        // Capped at 256 characters.
        return descriptionForDeletedUser.length() > 256 ? descriptionForDeletedUser.substring(0, 256)
                : descriptionForDeletedUser;
    }

    public List<SimpleUserInfo> listAllUserSimpleInfo() {
        // Internal account name that is left out of the listing.
        Set<String> internalUserList = Sets.newHashSet("ocp_agent");
        List<UserEntity> userEntities = userRepository.findAll();
        // Keeps enabled users only. Because && binds tighter than ||, admin is always kept when
        // enabled, even though it is in the forbidden list. Other listed names such as system, and
        // ocp_agent, are dropped.
        userEntities = userEntities.stream().filter(UserEntity::isEnabled)
                .filter(entity -> !forbiddenUpdateUsernameList.contains(entity.getUsername())
                        && !internalUserList.contains(entity.getUsername())
                        || "admin".equals(entity.getUsername()))
                .collect(Collectors.toList());
        return userEntities.stream()
                .map(SimpleUserInfo::fromUser)
                .collect(Collectors.toList());
    }
}
