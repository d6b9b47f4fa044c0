/*
 * Manages Prometheus integrations, each stored as a credential of type PROMETHEUS, covering
 * listing, creation, update, deletion, connection checks, enabling or disabling, and rotation of
 * the basic-auth password. Create, update, delete and password rotation first take one shared JDBC
 * lock as a frequency guard. They then write the credential through CredentialService and keep a
 * hidden user whose name and password are the auth account written into the scrape config. Create,
 * update and delete finish in notifySomePlan, which writes the Prometheus query properties,
 * publishes a distributed refresh event that eventListener hands to OcpPrometheusConfigService,
 * and may submit a batch task pushing encrypted metric-only config to hosts.
 */
package com.veldevel.ocp.service.integration;

import com.google.common.collect.ImmutableSet;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.ListUtils;
import com.veldevel.ocp.common.util.PasswordUtils;
import com.veldevel.ocp.common.util.RegExChecker;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.common.util.UrlUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.model.credential.PrometheusSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SplitMethod;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.CryptoUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.OcpPrometheusConfigService;
import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.model.event.RefreshPrometheusConfigEvent;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.PrometheusCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.helper.OcpConnectHelper;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyParam;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.iam.user.model.CreateUserRequest;
import com.veldevel.ocp.service.iam.user.model.User;
import com.veldevel.ocp.service.integration.enums.PrometheusIntegrationOpType;
import com.veldevel.ocp.service.integration.enums.PrometheusIntegrationStatus;
import com.veldevel.ocp.service.integration.model.PrometheusIntegrationConfig;
import com.veldevel.ocp.service.integration.param.PrometheusIntegrationParam;
import com.veldevel.ocp.service.task.business.obagent.RefreshAgentMetricOnlyConfigBatchTask;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class PrometheusIntegrationService {

    /**
     * Scrape template for Prometheus before 3.0.0; generatorYamlConfig replaces ${address},
     * ${username} and ${password}, and the same auth account is used both to fetch targets from
     * the service-discovery endpoint and to scrape each target.
     */
    private static final String PROMETHEUS_CONFIG_2x = "scrape_configs:\n" +
            "  - job_name: 'ocp_sd'\n" +
            "    scheme: 'http'\n" +
            "    http_sd_configs:\n" +
            "        - url: '${address}/api/v2/monitor/prometheus_sd'\n" +
            "          basic_auth:  # Access OCP to obtain all targets in prometheus sd\n" +
            "              username: \"${username}\"\n" +
            "              password: \"${password}\"\n" +
            "    basic_auth:  # Control access to all targets\n" +
            "        username: \"${username}\"\n" +
            "        password: \"${password}\"";

    /**
     * Same as the 2.x template except for the fallback_scrape_protocol line; it is chosen only
     * when prometheusVersionV3 reports a version after 3.0.0.
     */
    private static final String PROMETHEUS_CONFIG_3x = "scrape_configs:\n" +
            "  - job_name: 'ocp_sd'\n" +
            "    scheme: 'http'\n" +
            "    fallback_scrape_protocol: \"PrometheusText1.0.0\"\n" +
            "    http_sd_configs:\n" +
            "        - url: '${address}/api/v2/monitor/prometheus_sd'\n" +
            "          basic_auth:  # Access OCP to obtain all targets in prometheus sd\n" +
            "              username: \"${username}\"\n" +
            "              password: \"${password}\"\n" +
            "    basic_auth:  # Control access to all targets\n" +
            "        username: \"${username}\"\n" +
            "        password: \"${password}\"";


    public static final Pattern PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9_]{2,32}$");
    /**
     * Blank or null names return false before the matcher runs, so the pattern never sees null.
     */
    public static boolean checkNamePattern( String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        return PATTERN.matcher(name).matches();
    }

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private CredentialRepository credentialRepository;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private UserService userService;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private HostService hostService;

    /**
     * Used only by checkOperateFrequency, which obtains one fixed lock key, so every create,
     * update, delete and password change competes for the same lock.
     */
    @Autowired
    private LockManager jdbcLockManager;

    @Autowired
    private PropertyService propertyService;

    /**
     * Broadcasts RefreshPrometheusConfigEvent so that the eventListener below receives it and
     * applies the new query settings.
     */
    @Autowired
    private DistributedEventPublisher distributedEventPublisher;


    /**
     * Applies refresh events and switches the collect and service type when the integration status
     * changes.
     */
    @Autowired
    private OcpPrometheusConfigService ocpPrometheusConfigService;

    /**
     * Its connection check returns a success flag and a version string; the version picks the YAML
     * template.
     */
    @Autowired
    private OcpConnectHelper ocpConnectHelper;

    @Autowired
    private I18nService i18nService;
    /**
     * query inner prometheus credential
     * @param keyword
     * @param pageable
     * @return
     */
    public Page<PrometheusIntegrationConfig> listPrometheusIntegrations(String keyword, Pageable pageable) {
        List<PrometheusIntegrationConfig> configList = new ArrayList<>();
        // Filtering by PROMETHEUS type and keyword, as well as paging, happens in the credential
        // service; this method only converts each row.
        Page<Credential> credentialPage = credentialService.listCredentialsPagination(
                SearchCredentialParam.builder().resourceType(AccessTargetType.PROMETHEUS).keyword(keyword).build(), pageable);
        for (Credential credential : credentialPage.getContent()) {
            // json的时候把敏感信息过滤掉
            PrometheusIntegrationConfig config = PrometheusIntegrationConfig.safeFrom(credential);
            configList.add(config);
        }
        // The total comes from the credential page, so page counts match the stored rows and not
        // just the converted list.
        return new PageImpl<>(configList, pageable, credentialPage.getTotalElements());
    }

    /**
     * create prometheus integration
     * @param param
     * @return PrometheusIntegrationConfig
     */
    @Transactional(rollbackFor = Exception.class)
    public PrometheusIntegrationConfig createPrometheusIntegration(@Valid PrometheusIntegrationParam param) {
        // 检查操作频率
        this.checkOperateFrequency();

        // 解析密码
        String rawPassword = SensitiveDataUtils.decryptIfNeeded(param.getPassword());
        // The plaintext is kept next to the submitted password so that the connection check can
        // log in and both forms can be saved in the credential property.
        param.setRawPassword(rawPassword);

        // 校验参数合法性
        String prometheusVersion = this.checkParamsCheck(param);

        // 检查name重复
        this.validateName(param);

        // A null description skips the check; otherwise up to 256 characters are allowed.
        if (param.getDescription() != null) {
            ExceptionUtils.require(param.getDescription().length() <= 256,
                    ErrorCodes.COMMON_BAD_REQUEST, "description is too long");
        }

        // 生成授权凭证的账号密码
        Pair<String, String> authUserAndPassword = genAuthUserAndPassword();
        // The generated auth account is stored in the credential and reused for the hidden user
        // and the YAML, so all three agree.
        String authUserName = authUserAndPassword.getLeft();
        String authPassword = authUserAndPassword.getRight();

        // A new integration always starts in DISABLE status; it is switched on later through
        // changePrometheusIntegrationStatus.
        PrometheusCredentialProperty property = PrometheusCredentialProperty.builder()
                .username(param.getUsername()).password(param.getPassword()).rawPassword(param.getRawPassword()).address(param.getAddress())
                .port(param.getPort()).authUserName(authUserName).authPassword(authPassword)
                .status(String.valueOf(PrometheusIntegrationStatus.DISABLE.getValue()))
                .build();
        // create credential
        CreateCredentialParam req = new CreateCredentialParam();
        req.setName(param.getName());
        req.setTargetType(AccessTargetType.PROMETHEUS);
        req.setDescription(param.getDescription());
        req.setPrometheusCredentialProperty(property);
        // Creation asks the credential service to validate, unlike status and password changes,
        // which pass false.
        req.setValidate(true);

        Credential credential = credentialService.createCredential(req);
        log.info("create prometheus credential success, credential id: {}", credential.getId());

        // 创建授权用户
        PrometheusIntegrationConfig config = PrometheusIntegrationConfig.from(credential);

        CreateUserRequest request = new CreateUserRequest();
        request.setUsername(config.getAuthUserName());
        request.setPassword(config.getAuthPassword());
        request.setOrganizationId(10000000L);
        request.setOrganization("default");
        request.setEmail(config.getAuthUserName() + "@aliyun.com");
        // The generated password is already plaintext, so user creation is told not to decrypt it.
        request.setSkipPasswordDecryp(true);
        //默认给个最低权限
        Optional<RoleEntity> roleEntity = roleRepository.findByName("HOST_VIEWER");
        // Fallback role id used only when no role named HOST_VIEWER exists.
        long roleId = 124;
        if (roleEntity.isPresent()) {
            roleId = roleEntity.get().getId();
        }
        request.setRoles(ImmutableSet.of(roleId));
        // Rate limiting is switched off with an empty policy list for this account.
        RateLimitPolicyParam rateLimit = new RateLimitPolicyParam();
        rateLimit.setEnable(false);
        rateLimit.setPolicies(Collections.emptyList());
        request.setRateLimit(rateLimit);
        // The account is created hidden.
        request.setHidden(true);
        userService.createUser(request);
        log.info("refreshUserConfig createUser success! username:{}", config.getAuthUserName());

        // CREATE both rewrites the query properties and submits the agent refresh task, whose
        // instance is returned to the caller.
        TaskInstance instance = notifySomePlan(credential, PrometheusIntegrationOpType.CREATE);

        // The YAML is filled from property, which holds the generated auth name and password, so
        // the response carries that password inside yamlConfig even though safeFrom is used.
        PrometheusIntegrationConfig from = PrometheusIntegrationConfig.safeFrom(credential);
        from.setYamlConfig(this.generatorYamlConfig(prometheusVersion, property));
        from.setTaskInstance(instance);
        return from;
    }

    /**
     * Picks the template by version, then fills it with the OCP address and the auth account; for
     * example version "3.1.0" yields the 3.x template. If any step throws, the unfilled 2.x
     * template with its ${...} placeholders is returned.
     */
    private String generatorYamlConfig(String prometheusVersion, PrometheusCredentialProperty param) {
        String yaml;
        if (prometheusVersionV3(prometheusVersion)) {
            yaml = PROMETHEUS_CONFIG_3x;
        } else {
            yaml = PROMETHEUS_CONFIG_2x;
        }
        try {
            String address = propertyManager.getOcpAddress();
            Map<String, Object> params = new HashMap<>();
            params.put("username", param.getAuthUserName());
            params.put("password", param.getAuthPassword());
            params.put("address", address);
            return StringSubstitutor.replace(yaml, params);
        } catch (Exception e) {
            log.error("generate yaml config failed! prometheusVersion:{}, e", prometheusVersion, e);
            return PROMETHEUS_CONFIG_2x;
        }
    }

    /**
     * A blank version, or one that versionAfter cannot parse, yields false, so the 2.x template is
     * the default.
     */
    private boolean prometheusVersionV3(String version) {
        if (StringUtils.isBlank(version)) {
            return false;
        }
        try {
            return ObSdkUtils.versionAfter(version, "3.0.0");
        } catch (Exception e) {
            log.warn("prometheusVersionV3 failed! prometheusVersion:{}", version, e);
            return false;
        }
    }
    /**
     * Returns the Prometheus version from the connection check. When onlyCheckConnect is set, the
     * username, URL and port format checks are skipped and only the connection is tested.
     */
    private String checkParamsCheck(@Valid PrometheusIntegrationParam param) {
        boolean onlyCheckConnect = param.isOnlyCheckConnect();
        if (onlyCheckConnect) {
            return checkPrometheusConnect(param.getAddress(), param.getPort(), param.getUsername(), param.getRawPassword());
        }
        String username = param.getUsername();
        String password = param.getPassword();
        // Rejects only a blank username paired with a non-blank password; a username without a
        // password, or both blank, passes on to the connection check.
        if (StringUtils.isBlank(username) && StringUtils.isNotBlank(password)) {
            ExceptionUtils.illegalArgs(false, "username or password is empty");
        }
        String address = param.getAddress();
        String port = param.getPort();
        ExceptionUtils.illegalArgs(UrlUtils.isUrl(address), ErrorCodes.PROPERTY_OCP_SITE_URL_INVALID, "address", address);
        // The port must be a positive integer: "9090" passes, while "0", "-1" and "90a" fail. A
        // digit string too large for int, such as "99999999999", also fails, because toInt falls
        // back to 0.
        ExceptionUtils.require(StringUtils.isNotBlank(port) && NumberUtils.isDigits(port) && NumberUtils.toInt(port) > 0,
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "port");
       return checkPrometheusConnect(address, port, username, param.getRawPassword());
    }

    /**
     * A null result or a false flag throws INTEGRATION_PROMETHEUS_CONNECT_CHECK; otherwise the
     * right side, the version string, is returned.
     */
    private String checkPrometheusConnect(String  address, String port,  String username, String rawPassword) {
        Pair<Boolean, String> pair = ocpConnectHelper.checkPrometheusConnect(address, port, username, rawPassword);
        if (pair == null || !pair.getLeft()) {
            ExceptionUtils.throwException(ErrorCodes.INTEGRATION_PROMETHEUS_CONNECT_CHECK);
        }
        return pair.getRight();
    }

    /**
     * Enabling is refused when either the metric service type or the metric collect service type
     * equals the SLS value, ignoring case.
     */
    private void checkSLSExists() {
        String sls = MetricServiceType.SLS.getValue();
        String metricServiceType = propertyManager.getMetricServiceType();
        String metricCollectServiceType = propertyManager.getMetricCollectServiceType();
        if (StringUtils.equalsIgnoreCase(sls, metricServiceType)
                || StringUtils.equalsIgnoreCase(sls, metricCollectServiceType)) {
            ExceptionUtils.throwException(ErrorCodes.INTEGRATION_PROMETHEUS_SLS_DIFF);
        }
    }

    /**
     * The password is random; the name starts from a configured base and, while a user with it
     * exists, gains "_" plus two random alphanumerics. The suffixes pile up, so "base" may become
     * "base_a1" and then "base_a1_Zk".
     */
    private Pair<String, String> genAuthUserAndPassword() {
        String authPassword = PasswordUtils.generateRandomCommonPassword();
        String authUserName = propertyManager.getAgentMetricAuthUsername();
        Optional<UserEntity> user = userRepository.findByUsername(authUserName);
        while (user.isPresent()) {
            authUserName = authUserName + "_" + RandomStringUtils.randomAlphanumeric(2);
            user = userRepository.findByUsername(authUserName);
        }
        return Pair.of(authUserName, authPassword);
    }

    /**
     * update prometheus integration
     * @param id
     * @param param
     * @return PrometheusIntegrationConfig
     */
    @Transactional(rollbackFor = Exception.class)
    public PrometheusIntegrationConfig updatePrometheusIntegration(Long id, @Valid PrometheusIntegrationParam param) {
        // 检查操作频率
        this.checkOperateFrequency();

        // 解析密码
        String rawPassword = SensitiveDataUtils.decryptIfNeeded(param.getPassword());
        param.setRawPassword(rawPassword);

        // The returned version is ignored here, since updates do not return a YAML snippet.
        this.checkParamsCheck(param);

        String username = param.getUsername();
        String name = param.getName();
        String address = param.getAddress();
        String port = param.getPort();

        if (param.getDescription() != null) {
            ExceptionUtils.require(param.getDescription().length() <= 256,
                    ErrorCodes.COMMON_BAD_REQUEST, "description is too long");
        }

        // The stored secret supplies the auth account and status that the update keeps.
        Credential existingCredential = credentialService.getCredential(id);
        PrometheusSecret prometheusSecret = existingCredential.getPrometheusSecret();
        String authUserName = prometheusSecret.getAuthUserName();
        String authPassword = prometheusSecret.getAuthPassword();
        String usernameOld = prometheusSecret.getUsername();
        String status = prometheusSecret.getStatus();

        // Name, address and port can't change; StringUtils.equals treats two nulls as equal, so an
        // absent stored value passes only if the request also omits it.
        if (!StringUtils.equals(existingCredential.getName(), name)
                || !StringUtils.equals(prometheusSecret.getAddress(), address)
                || !StringUtils.equals(prometheusSecret.getPort(), port)) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "name or address or port can't update");
        }

        // A username may be set when none was stored, or left blank, but not replaced by a
        // different non-blank one.
        if (StringUtils.isNotBlank(usernameOld)
                && StringUtils.isNotBlank(username) && !StringUtils.equals(username, usernameOld)) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "username");
        }

        // The auth name, password and status are carried over from the stored secret, so an update
        // never rotates the auth account or toggles status.
        PrometheusCredentialProperty property = PrometheusCredentialProperty.builder()
                .username(param.getUsername()).password(param.getPassword()).rawPassword(param.getRawPassword()).address(param.getAddress())
                .port(param.getPort()).authUserName(authUserName).authPassword(authPassword).status(status)
                .build();
        ModifyCredentialParam request = new ModifyCredentialParam();
        request.setName(param.getName());
        request.setTargetType(AccessTargetType.PROMETHEUS);
        request.setDescription(param.getDescription());
        request.setPrometheusCredentialProperty(property);
        request.setValidate(true);

        Credential credential = credentialService.modifyCredential(id, request);
        log.info("update prometheus credential success, credential id: {}", credential.getId());

        // refreshAgentAuth ignores UPDATE, so the returned task instance is null for updates; only
        // the properties and event are refreshed.
        TaskInstance instance = notifySomePlan(credential, PrometheusIntegrationOpType.UPDATE);
        PrometheusIntegrationConfig config = PrometheusIntegrationConfig.safeFrom(credential);
        config.setTaskInstance(instance);
        return config;
    }

    /**
     * delete prometheus integration
     * @param id
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public PrometheusIntegrationConfig deletePrometheusIntegration(Long id) {
        // 检查操作频率
        this.checkOperateFrequency();

        // 查询
        Credential credential = credentialService.getCredential(id);
        // Deletion is blocked only when the status is a numeric string other than DISABLE; a null
        // secret or a null or non-numeric status lets it proceed.
        PrometheusSecret prometheusSecret = credential.getPrometheusSecret();
        if (prometheusSecret != null
                && NumberUtils.isDigits(prometheusSecret.getStatus())
                && PrometheusIntegrationStatus.DISABLE.getValue() != Integer.parseInt(prometheusSecret.getStatus())) {
            ExceptionUtils.throwException(ErrorCodes.INTEGRATION_PROMETHEUS_DISABLE_CHECK);
        }
        // The credential is removed before the hidden user; both run inside the surrounding
        // transaction.
        credentialService.deleteCredential(id);
        log.info("delete prometheus integration success，id: {}", id);
        PrometheusSecret secret = credential.getPrometheusSecret();
        String authUserName = secret.getAuthUserName();
        Optional<UserEntity> user = userRepository.findByUsername(authUserName);
        // Only an existing, enabled auth user is deleted; a missing or disabled user is left
        // alone.
        if (user.isPresent() && user.get().isEnabled()) {
            Long userId = user.get().getId();
            userService.deleteUserByIdAndNameNotAccess(userId, authUserName);
            log.info("delete user success! userId:{}, username:{}", userId, authUserName);
        }

        // For DELETE, notifySomePlan uses an empty config, so the query properties are written as
        // empty strings and the event carries a null port.
        TaskInstance instance = notifySomePlan(credential, PrometheusIntegrationOpType.DELETE);
        PrometheusIntegrationConfig config = PrometheusIntegrationConfig.safeFrom(credential);
        config.setTaskInstance(instance);
        return config;
    }

    /**
     * Reports failure in the returned detail instead of throwing: the result starts as
     * CONNECT_FAILED and becomes SUCCESS only after every check passes. OcpException messages are
     * localized from their error code and args; any other exception contributes its raw message.
     */
    public ValidationDetail validatePrometheusConfig(@Valid PrometheusIntegrationParam integrationParam) {
        ValidationDetail detail = new ValidationDetail();
        detail.setConnectionResult(ConnectionResult.CONNECT_FAILED);
        try {
            // Decrypts only when no raw password is present, so validatePrometheusById's stored
            // plaintext is used as is.
            if (StringUtils.isBlank(integrationParam.getRawPassword())) {
                // 解析密码
                String rawPassword = SensitiveDataUtils.decryptIfNeeded(integrationParam.getPassword());
                integrationParam.setRawPassword(rawPassword);
            }
            this.checkParamsCheck(integrationParam);
            detail.setConnectionResult(ConnectionResult.SUCCESS);
        } catch (OcpException e) {
            ErrorCode errorCode = e.getErrorCode();
            Object[] args = e.getArgs();
            String localizedMessage = i18nService.getLocalizedMessage(errorCode, args);
            detail.setMessage(localizedMessage);
            log.error("validate prometheus config failed! localizedMessage:{}, e:", localizedMessage, e);
        } catch (Exception e) {
            log.error("validate prometheus config failed! e:", e);
            detail.setMessage(e.getMessage());
        }
        return detail;
    }

    /**
     * Rebuilds a request from the stored secret with onlyCheckConnect set, so only the connection
     * is tested, not the name or URL format.
     */
    public ValidationDetail validatePrometheusById(Long id) {
        Credential credential = credentialService.getCredential(id);
        PrometheusSecret secret = credential.getPrometheusSecret();
        PrometheusIntegrationParam param = new PrometheusIntegrationParam();
        param.setName(credential.getName());
        param.setUsername(secret.getUsername());
        param.setPassword(secret.getPassword());
        param.setRawPassword(secret.getRawPassword());
        param.setAddress(secret.getAddress());
        param.setPort(secret.getPort());
        param.setOnlyCheckConnect(true);
        param.setDescription(credential.getDescription());
        return this.validatePrometheusConfig(param);
    }

    /**
     * refresh prometheus config and agent auth
     * @param credential
     * @param opType
     * @return TaskInstance
     */

    public TaskInstance notifySomePlan(Credential credential, PrometheusIntegrationOpType opType) {
        // CREATE and UPDATE load the real settings; any other type keeps the empty config, which
        // clears the query properties.
        PrometheusIntegrationConfig config = new PrometheusIntegrationConfig();
        if (opType == PrometheusIntegrationOpType.CREATE || opType == PrometheusIntegrationOpType.UPDATE) {
            config = PrometheusIntegrationConfig.from(credential);
        }

        // Properties and the event are refreshed before the agent task is submitted; the result is
        // null whenever refreshAgentAuth skips submission.
        refreshPrometheusConfig(config, opType);
        TaskInstance taskInstance = refreshAgentAuth(opType);
        log.info("notifySomePlan end! opType:{}, credential.name:{}", opType, credential.getName());
        return taskInstance;
    }

    /**
     * refresh prometheus config
     * @param config
     * @param opType
     */
    public void refreshPrometheusConfig(PrometheusIntegrationConfig config, PrometheusIntegrationOpType opType) {
        // defaultString turns missing values into "", so each property is overwritten rather than
        // left with its previous value.
        String username = StringUtils.defaultString(config.getUsername());
        String rawPassword = StringUtils.defaultString(config.getRawPassword());
        String address = StringUtils.defaultString(config.getAddress());
        String port = StringUtils.defaultString(config.getPort());
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.query.prometheus.authentication.username", username);
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.query.prometheus.authentication.password", rawPassword);
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.query.prometheus.address", address);
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.query.prometheus.port", port);
        RefreshPrometheusConfigEvent event = new RefreshPrometheusConfigEvent();
        event.setUsername(username);
        event.setPassword(rawPassword);
        event.setAddress(address);
        // A blank port becomes null in the event; ports from create and update have already passed
        // the digits check.
        event.setPort(StringUtils.isBlank(port) ? null : Integer.parseInt(port));
        distributedEventPublisher.publishEvent(event);
    }

    /**
     * Runs on receipt of the published refresh event and hands it to the Prometheus config
     * service.
     */
    @EventListener(RefreshPrometheusConfigEvent.class)
    public void eventListener(RefreshPrometheusConfigEvent event) {
        log.info("Receive refresh prometheus config event! username:{}, address:{}, port:{}",
                event.getUsername(), event.getAddress(), event.getPort());
        ocpPrometheusConfigService.processRefreshEvent(event);
        log.info("Success to refresh prometheus config event");
    }


    /**
     * update agent auth ( add or delete)
     * @param opType
     * @return
     */
    public TaskInstance refreshAgentAuth(PrometheusIntegrationOpType opType) {
        // 只在创建、删除、修改授权密码时刷新 agent 授权配置
        if (!(opType == PrometheusIntegrationOpType.CREATE
                || opType == PrometheusIntegrationOpType.DELETE
                || opType == PrometheusIntegrationOpType.UPDATE_AUTH_PASSWD)) {
            // Only CREATE, DELETE and UPDATE_AUTH_PASSWD change what agents need, so any other
            // type returns null and submits nothing.
            return null;
        }
        // Hosts in AVAILABLE, ONLINE or OFFLINE status are fetched in one unpaged query.
        List<HostStatus> statusList = Arrays.asList(HostStatus.AVAILABLE, HostStatus.ONLINE, HostStatus.OFFLINE);
        List<Host> hosts = hostService.findByStatus(statusList, Pageable.unpaged()).getContent();
        List<String> hostIds = hosts.stream().map(x -> String.valueOf(x.getId())).toList();
        // With no matching host there is nothing to push, and null is returned.
        if (CollectionUtils.isEmpty(hostIds)) {
            return null;
        }
        // The fixed key encrypts the JSON metric-only config, and both the key and the ciphertext
        // are put into the task context.
        String secretKey = "ocp_metric_only_config";
        MetricOnlyConfig metricOnlyConfig = credentialService.searchMetricOnlyConfig();
        String jsonString = JsonUtils.toJsonString(metricOnlyConfig);
        String encryptToString = CryptoUtils.encryptToString(jsonString, secretKey);
        int batchSize = propertyManager.getOcpTaskMetricOnlyConfigSliceSize();
        int sleepSeconds = propertyManager.getOcpTaskMetricOnlyConfigSleepSeconds();
        List<List<String>> hostIdBatches = ListUtils.slice(hostIds, batchSize);
        // Each batch of ids becomes one comma-joined string, for example ids 1, 2 and 3 give
        // "1,2,3", and the task iterates over these strings.
        List<String> hostIdBatchStrings = hostIdBatches.stream()
                .map(batch -> String.join(",", batch))
                .collect(Collectors.toList());
        // The first host only labels the task tag; every batch is still processed.
        Host firstHost = hosts.get(0);
        long hostId = firstHost.getId();
        String hostName = firstHost.getName();
        Context context = new Context();
        context.putList(ContextKey.HOST_ID_BATCHS, hostIdBatchStrings);
        context.put(ContextKey.AGENT_METRIC_ONLY_CONFIG_SECRET,secretKey);
        context.put(ContextKey.AGENT_METRIC_ONLY_CONFIG, encryptToString);
        context.put(ContextKey.AGENT_METRIC_ONLY_CONFIG_SLEEP, String.valueOf(sleepSeconds));
        context.put("integrationOpType", opType.name());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // One RefreshAgentMetricOnlyConfigBatchTask is split over HOST_ID_BATCHS with SERIAL
        // split, so batches run in sequence with the configured sleep value available in the
        // context.
        Template template = templateBuilder
                .name("Refresh Ocp Agent Prometheus Integration Config")
                .andThen(new RefreshAgentMetricOnlyConfigBatchTask(), ContextKey.HOST_ID_BATCHS, SplitMethod.SERIAL)
                .build();
        return taskInstanceManager.submitManualTask(template, context, List.of(TaskTag.builder()
                .objectId(hostId).objectName(hostName).objectType(TaskObjectType.HOST)
                .build()));
    }



    /**
     * enable or disable prometheus integration
     * @param id
     * @param param
     */
    public void changePrometheusIntegrationStatus(Long id, @Valid PrometheusIntegrationParam param) {
        // Unlike the other mutating methods, this one takes no frequency lock, has no transaction
        // annotation and does not call notifySomePlan.
        Credential credential = credentialService.getCredential(id);
        int status = param.getStatus();
        // Any status that PrometheusIntegrationStatus.isValid rejects is refused before the SLS
        // check or the credential write.
        ExceptionUtils.require(PrometheusIntegrationStatus.isValid(status),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "status must 0 | 1");
        // The SLS check runs only when enabling, so disabling is allowed whatever the metric
        // service type is.
        if (PrometheusIntegrationStatus.ENABLED.getValue() == status) {
            this.checkSLSExists();
        }
        PrometheusSecret prometheusSecret = credential.getPrometheusSecret();
        String authUserName = prometheusSecret.getAuthUserName();
        String authPassword = prometheusSecret.getAuthPassword();

        // Every secret field is copied unchanged except status, which takes the requested value as
        // a string.
        PrometheusCredentialProperty property = PrometheusCredentialProperty.builder()
                .username(prometheusSecret.getUsername()).password(prometheusSecret.getPassword())
                .rawPassword(prometheusSecret.getRawPassword()).address(prometheusSecret.getAddress())
                .port(prometheusSecret.getPort()).authUserName(authUserName).authPassword(authPassword)
                .status(String.valueOf(status))
                .build();
        ModifyCredentialParam request = new ModifyCredentialParam();
        request.setName(credential.getName());
        request.setTargetType(AccessTargetType.PROMETHEUS);
        request.setDescription(credential.getDescription());
        request.setPrometheusCredentialProperty(property);
        request.setValidate(false);

        credential = credentialService.modifyCredential(id, request);
        log.info("update prometheus credential success, credential id: {}, staus:{}", credential.getId(), status);

        // Runs after the credential is saved, switching the collect and service type to match the
        // new status.
        ocpPrometheusConfigService.changeCollectAndServiceType(status);
    }

    /**
     * update prometheus integration auth password
     * @param id
     * @param param
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance updateAuthPd(Long id, @Valid PrometheusIntegrationParam param) {
        // 检查操作频率
        this.checkOperateFrequency();

        // A null, zero or negative id is rejected before the credential is read.
        ExceptionUtils.require(id != null && id > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "id");
        String newAuthPd = param.getNewAuthPd();
        ExceptionUtils.require(StringUtils.isNotBlank(newAuthPd), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "newAuthPd");
        // The new password must pass the same OCP password rule check as other users.
        ExceptionUtils.illegalArgs(RegExChecker.checkOcpPassword(newAuthPd), ErrorCodes.IAM_PASSWORD_NOT_VALID);
        Credential credential = credentialService.getCredential(id);
        // Ensures the id refers to a Prometheus credential before its secret is read.
        ExceptionUtils.require(credential.getTargetType() == AccessTargetType.PROMETHEUS,
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "id");
        PrometheusSecret secret = credential.getPrometheusSecret();
        String authUserName = secret.getAuthUserName();
        // Only authPassword changes; all other secret fields, including status, are copied from
        // the stored secret.
        PrometheusCredentialProperty property = PrometheusCredentialProperty.builder()
                .username(secret.getUsername()).password(secret.getPassword())
                .rawPassword(secret.getRawPassword()).address(secret.getAddress())
                .port(secret.getPort()).authUserName(secret.getAuthUserName()).authPassword(newAuthPd)
                .status(secret.getStatus())
                .build();
        ModifyCredentialParam request = new ModifyCredentialParam();
        request.setName(credential.getName());
        request.setTargetType(AccessTargetType.PROMETHEUS);
        request.setDescription(credential.getDescription());
        request.setPrometheusCredentialProperty(property);
        request.setValidate(false);

        credential = credentialService.modifyCredential(id, request);
        log.info("update updateAuthPd credential success, credential id: {}", credential.getId());

        // The auth user is looked up after the credential is modified; if it is missing, the
        // thrown error rolls back the credential change through the transaction annotation.
        User user = userService.findUser(authUserName);
        ExceptionUtils.require(user != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "user");
        long userId = user.getId();
        // The new password is passed without decryption, matching how the user was created.
        userService.changePasswordNoDecrypt(userId, newAuthPd);
        // UPDATE_AUTH_PASSWD pushes the new metric-only config to all hosts, and the resulting
        // task instance is returned.
        return refreshAgentAuth(PrometheusIntegrationOpType.UPDATE_AUTH_PASSWD);
    }

    /**
     * Fails with COMMON_OP_FREQUENCY when tryLock on the shared key does not succeed; the lock is
     * not released in this class, and obtain receives the configured lock time in seconds.
     */
    private void checkOperateFrequency() {
        // 操作频率控制
        Lock lock = jdbcLockManager.obtain("refresh-prometheus-config", propertyManager.getOcpIntegrationPrometheusRefreshLockSecond());
        boolean lockSuccess = lock.tryLock();
        if (!lockSuccess) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_OP_FREQUENCY);
        }
    }


    /**
     * The name must match PATTERN and must not already belong to any credential; a duplicate
     * raises INTEGRATION_PROMETHEUS_NAME_EXIST with the name as its argument.
     */
    public void validateName(@Valid PrometheusIntegrationParam param) {
        String name = param.getName();
        boolean success = this.checkNamePattern(name);
        ExceptionUtils.illegalArgs(success, "name");
        ExceptionUtils.illegalArgs(credentialRepository.findByNameEquals(name).isEmpty(),
                ErrorCodes.INTEGRATION_PROMETHEUS_NAME_EXIST, name);
    }
}
