/*
 * Checks whether a tenant can be reached over a direct JDBC connection and whether hosts can be
 * reached over SSH, turning each SSH probe into a ValidationDetail with a localized message. For a
 * batch, validateSshConnect hands every address pair to ConcurrentExecutor on the pool of the
 * given Spring executor. Each task builds SSH properties from its pair plus the one SshSecret
 * shared by all tasks, probes the host, maps the outcome through resolveConnectionResult and
 * formats it with i18nMsg. The JDBC check stands apart and reports only a boolean.
 */
package com.veldevel.ocp.service.credential.util;

import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.thread.ConcurrentExecutor;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.model.compute.CheckSshConnectResult;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.enums.CompatibilityMode;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
public class ConnectionValidationUtils {

    /**
     * Overall limit, in seconds, for the whole batch of SSH validation tasks handed to
     * ConcurrentExecutor.
     */
    private static final int VALIDATION_TASKS_TIMEOUT = 30;
    /**
     * Handed to ConcurrentExecutor.exec along with the caller's own thread pool when the SSH batch
     * runs.
     */
    private static final int MAX_CONCURRENT_CORE_SIZE = 10;
    private static final int VALIDATION_FUTURE_GET_TIMEOUT = 10;

    /**
     * Returns true only when getObConnector returns without throwing for these direct-mode
     * properties; the connector itself is discarded, and any exception is logged by message alone
     * and reported as false rather than rethrown.
     */
    public static boolean validateJdbcConnection(String clusterName, String tenantName, String username,
            String password, String hostAddress, Integer port, CompatibilityMode mode, Long vpcId) {
        ObConnectors.invalidate(clusterName, tenantName, username);
        ConnectProperties connectProperties = ConnectProperties.builder()
                .clusterName(clusterName)
                .tenantName(tenantName)
                .database("")
                .connectionMode(ConnectionMode.DIRECT)
                .address(hostAddress)
                .port(port)
                .username(username)
                .password(password)
                .compatibilityMode(mode)
                .vpcId(vpcId)
                .build();

        try {
            ObConnectors.getObConnector(connectProperties);
            return true;
        } catch (Exception ex) {
            log.error("try ob direct connection by root@sys failed, error message:{}", ex.getMessage());
        }
        return false;
    }

    /**
     * Gathers the details that ConcurrentExecutor.exec collects from the private overload run per
     * address pair; an interrupt, a task failure or the 30-second batch timeout is logged and
     * passed to ExceptionUtils.unExpected with COMMON_UNEXPECTED.
     */
    public static List<ValidationDetail> validateSshConnect(ThreadPoolTaskExecutor executor,
            List<BatchSshValidateProperty.AddressPair> hostIdentifies, SshSecret secret) {
        List<ValidationDetail> details = null;
        try {
            details = ConcurrentExecutor.exec(executor.getThreadPoolExecutor(), hostIdentifies,
                    hostIdentify -> validateSshConnect(hostIdentify, secret),
                    MAX_CONCURRENT_CORE_SIZE, VALIDATION_TASKS_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            log.error("validate ssh connect failed, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
            ExceptionUtils.unExpected(false, ErrorCodes.COMMON_UNEXPECTED,
                    "current validate ssh connect failed", ex.getMessage());
        }
        // Still null here when exec threw and the error helper above returned normally.
        return details;
    }

    /**
     * Exceptions from creating the SshExecutor or probing are caught and become CONNECT_FAILED, so
     * an unreachable host still yields a detail; building the properties happens before the try
     * and is not covered by it.
     */
    private static ValidationDetail validateSshConnect(BatchSshValidateProperty.AddressPair hostIdentify,
            SshSecret secret) {
        ExecutorPropertiesBuilder propertiesBuilder = Beans.executorPropertiesBuilder();
        String ip = hostIdentify.getHostAddress();

        com.veldevel.ocp.executor.internal.connector.ConnectProperties connectProperties =
                propertiesBuilder.buildSshExecutorProperties(
                        hostIdentify.getVpcId(), ip, hostIdentify.getSshPort(), secret);

        ConnectionResult connectionResult;
        try {
            SshExecutor executor = new SshExecutor(connectProperties);
            CheckSshConnectResult result = executor.checkSshConnect(10000);
            connectionResult = resolveConnectionResult(result);
        } catch (Exception ex) {
            connectionResult = ConnectionResult.CONNECT_FAILED;
            log.error("validate ssh connect failed, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
        }
        // Formatted with the IP and the secret's username; for SUCCESS i18nMsg yields null, so
        // successful details carry no message.
        String i18nMsg = i18nMsg(connectionResult, ip, secret.getUsername());
        return ValidationDetail.builder()
                .vpcId(hostIdentify.getVpcId())
                .connectionResult(connectionResult)
                .ip(hostIdentify.getHostAddress())
                .port(hostIdentify.getSshPort())
                .message(i18nMsg)
                .build();
    }

    /**
     * Only the connectable flag is consulted, so this never yields the private-key or keystore
     * failure values.
     */
    private static ConnectionResult resolveConnectionResult(CheckSshConnectResult result) {
        if (!result.isConnectable()) {
            return ConnectionResult.CONNECT_FAILED;
        }
        return ConnectionResult.SUCCESS;
    }

    /**
     * Looks up I18nService on each call and maps three failure values to their error codes,
     * passing args through unchanged; SUCCESS falls out of the switch and returns null, and a null
     * result throws NullPointerException at the switch.
     */
    public static String i18nMsg(ConnectionResult result, Object... args) {
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        switch (result) {
            case CONNECT_FAILED:
                return i18nService.getLocalizedMessage(ErrorCodes.PROFILE_CREDENTIAL_CONNECT_FAILED, args);
            case LOCAL_PRIVATE_KEY_FAILED:
                return i18nService.getLocalizedMessage(ErrorCodes.PROFILE_LOCAL_PRIVATE_KEY_READ_FAILED, args);
            case KEYSTORE_FETCH_FAILED:
                return i18nService.getLocalizedMessage(
                        ErrorCodes.PROFILE_CREDENTIAL_ORACLE_TENANT_KEYSTORE_FETCH_FAILED, args);
        }
        return null;
    }
}
