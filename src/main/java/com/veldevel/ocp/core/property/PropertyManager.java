package com.veldevel.ocp.core.property;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Typed getters for the settings of the server. Each reads its key through PropertyService (metadb
 * table first, then the Spring Environment) on every call, so updates apply without a restart; an
 * unset or blank key gives the default written here.
 */
@Component
public class PropertyManager {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Autowired
    private PropertyService propertyService;

    // ---- site

    public boolean isObCloud() {
        return getBoolean("ocp.site.obcloud.enabled", false);
    }

    public String getOcpVersion() {
        return getString("ocp.version", "1.0.0");
    }

    /**
     * Base URL under which this server is reached, e.g. http://10.0.0.1:8080.
     */
    public String getOcpAddress() {
        return getString("ocp.site.url", "http://127.0.0.1:8080");
    }

    /**
     * Base URL of the config service that clusters and proxies read (its config url starts with
     * it); by default the server's own address.
     */
    public String getConfigAddress() {
        return getString("ocp.site.config-address", getOcpAddress());
    }

    public String getOcpMetaClusterName() {
        return getString("ocp.meta.cluster-name", "");
    }

    public int getOcpMetaDisconnectAlarmMinutes() {
        return getInteger("ocp.meta.disconnect-alarm.minutes", 5);
    }

    /**
     * Stored encrypted; callers decrypt it.
     */
    public String getCredentialEncryptSecretKey() {
        return getString("ocp.credential.encrypt.secret_key", null);
    }

    public String getTdeEncryptSecretKey() {
        return getString("ocp.kms.tde.encrypt.secret-key", null);
    }

    public String getSysPackageBucket() {
        return getString("ocp.file.sys-package.bucket", "sys_package");
    }

    // ---- remote commands and hosts

    public Integer getRemoteCommandDefaultTimeout() {
        return getInteger("ocp.operation.host.remote-command.default-timeout-seconds", 60);
    }

    public Integer getRemoteCommandMinTimeout() {
        return getInteger("ocp.operation.host.remote-command.min-timeout-seconds", 10);
    }

    public boolean isEnableCheckHostClockDiff() {
        return getBoolean("ocp.operation.host.clock-diff-check.enabled", true);
    }

    /**
     * Name of the way the clock difference to a host is measured.
     */
    public String getClockDiffMode() {
        return getString("ocp.operation.host.clock-diff-mode", "clockdiff");
    }

    public Integer getMaxHostClockDiffMillis() {
        return getInteger("ocp.operation.host.max-clock-diff-millis", 100);
    }

    public long getSshPingMaxDelayMillis() {
        return getLong("ocp.operation.host.ssh-ping.max-delay-millis", 500L);
    }

    // ---- host agent

    public String getOcpAgentHomePath() {
        return getString("ocp.agent.home-path", "/home/admin/ocp_agent");
    }

    public Integer getAgentManagerHttpPort() {
        return getInteger("ocp.agent.manager.http.port", 18088);
    }

    public Integer getAgentMonitorHttpPort() {
        return getInteger("ocp.agent.monitor.http.port", 18089);
    }

    public String getAgentAuthUsername() {
        return getString("ocp.agent.auth.username", "ocp_agent");
    }

    /**
     * "true" or "false", written as is into the agent config.
     */
    public String getAgentAuthMetricEnabled() {
        return getString("ocp.agent.auth.metric-auth-enabled", "true");
    }

    public String getAgentMetricAuthUsername() {
        return getString("ocp.agent.auth.metric-username", "ocp_metric");
    }

    /**
     * Whether the agent is told to listen on the host's inner IP only.
     */
    public boolean isUseSpecificAgentHttpIP() {
        return getBoolean("ocp.agent.http.use-specific-ip", false);
    }

    public boolean isForceSSHInstallAgent() {
        return getBoolean("ocp.agent.install.force-ssh", false);
    }

    public int getOcpTaskMetricOnlyConfigSliceSize() {
        return getInteger("ocp.task.agent.metric-only-config.slice-size", 100);
    }

    public int getOcpTaskMetricOnlyConfigSleepSeconds() {
        return getInteger("ocp.task.agent.metric-only-config.sleep-seconds", 5);
    }

    // ---- database clusters

    public Integer getObShellPort() {
        return getInteger("ocp.operation.ob.obshell.port", 18090);
    }

    public boolean isReserveDataWhileDeleteServerEnabled() {
        return getBoolean("ocp.operation.ob.server.reserve-data-while-delete.enabled", false);
    }

    public boolean isArmLseSupported() {
        return getBoolean("ocp.operation.ob.host.arm-lse-supported", false);
    }

    /**
     * Lowest database version whose hosts get the cgroup environment prepared.
     */
    public String getCGroupMinObVersion() {
        return getString("ocp.operation.ob.cgroup.min-version", "4.0.0.0");
    }

    /**
     * Objects the standby replication role must be able to SELECT; comma-separated, empty by
     * default.
     */
    public Set<String> getStandbyReplicRolePrivilegeObjects() {
        String value = getString("ocp.ob.standby.replication-role.privilege-objects", "");
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    public Integer getWriteStandbyLogTimeoutSeconds() {
        return getInteger("ocp.ob.standby.write-log.net-timeout-seconds", 30);
    }

    public Integer getWriteStandbyLogHealthCheckIntervalSeconds() {
        return getInteger("ocp.ob.standby.write-log.health-check-interval-seconds", 5);
    }

    /**
     * How far before the end of the recoverable section a standby tenant is restored to.
     */
    public Integer getRestoreStandbyTenantAdvanceSeconds() {
        return getInteger("ocp.ob.standby.restore.advance-seconds", 30);
    }

    // ---- proxies

    public String getObProxyReadonlyDefaultUsername() {
        return getString("ocp.obproxy.readonly.default-username", "proxyro");
    }

    /**
     * Stored encrypted; callers decrypt it.
     */
    public String getOdpRootDefaultPassword() {
        return getString("ocp.obproxy.root.default-password", "");
    }

    public Integer getObproxyJdbcConnectTimeout() {
        return getInteger("ocp.obproxy.jdbc.connect-timeout-millis", 5000);
    }

    public Integer getObproxyJdbcSocketTimeout() {
        return getInteger("ocp.obproxy.jdbc.socket-timeout-millis", 30000);
    }

    public Integer getObproxyVpcJdbcConnectTimeout() {
        return getInteger("ocp.obproxy.vpc.jdbc.connect-timeout-millis", 10000);
    }

    public Integer getObproxyVpcJdbcSocketTimeout() {
        return getInteger("ocp.obproxy.vpc.jdbc.socket-timeout-millis", 60000);
    }

    // ---- VPC, reached through the ic server

    public boolean isVpcModeEnabled() {
        return getBoolean("ocp.vpc.enabled", false);
    }

    public String getIcHostAddress() {
        return getString("ocp.vpc.ic-server.host", "127.0.0.1");
    }

    public Integer getIcWebPort() {
        return getInteger("ocp.vpc.ic-server.web-port", 8090);
    }

    public Integer getIcSocksPort() {
        return getInteger("ocp.vpc.ic-server.socks-port", 1080);
    }

    // ---- monitoring and integration

    public String getMetricServiceType() {
        return getString("ocp.monitor.metric.service-type", "local");
    }

    public String getMetricCollectServiceType() {
        return getString("ocp.monitor.metric.collect-service-type", "local");
    }

    public Integer getOcpIntegrationPrometheusRefreshLockSecond() {
        return getInteger("ocp.integration.prometheus.refresh-lock-seconds", 60);
    }

    // ---- KMS

    public boolean isJnTassKmsClearClientCacheEnabled() {
        return getBoolean("ocp.kms.jntass.clear-client-cache.enabled", false);
    }

    public boolean isKoalKmsUseTLSEnabled() {
        return getBoolean("ocp.kms.koal.use-tls.enabled", false);
    }

    public boolean isKoalKmsKcspModeEnabled() {
        return getBoolean("ocp.kms.koal.kcsp-mode.enabled", false);
    }

    public String getKoalKmsTlsKeyStorePath() {
        return getString("ocp.kms.koal.tls.key-store-path", null);
    }

    public String getKoalKmsTlsKeyStorePassword() {
        return getString("ocp.kms.koal.tls.key-store-password", null);
    }

    public String getKoalKmsTlsTrustStorePath() {
        return getString("ocp.kms.koal.tls.trust-store-path", null);
    }

    public String getKoalKmsTlsTrustStorePassword() {
        return getString("ocp.kms.koal.tls.trust-store-password", null);
    }

    // ---- limits

    /**
     * Most targets one scheduled task may cover.
     */
    public Integer getScheduleTaskResourceLimit() {
        return getInteger("ocp.schedule.task.resource-limit", 100);
    }

    /**
     * A JSON object, e.g. {"enable": 1, "fixWindowSeconds": 600, "fixWindowThreshold": 1}; empty
     * by default.
     */
    public Map<String, Object> getRateLimitResourceObstackServiceConfig() {
        String value = getString("ocp.iam.rate-limit.resource.obstack-service", null);
        if (value == null) {
            return Collections.emptyMap();
        }
        try {
            return OBJECT_MAPPER.readValue(value, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(
                    "Property ocp.iam.rate-limit.resource.obstack-service is not a JSON object: " + value, e);
        }
    }

    private String getString(String key, String defaultValue) {
        String value = propertyService.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    private Integer getInteger(String key, int defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Integer.valueOf(value);
    }

    private long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Days a cluster health check record is kept.
     */
    public int getHealthCheckRecordRetentionDays() {
        return getInteger("ocp.ob.health-check.record.retention-days", 30);
    }
}
