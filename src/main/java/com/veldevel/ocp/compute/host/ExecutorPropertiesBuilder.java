package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.executor.config.Configuration;
import com.veldevel.ocp.executor.config.ExecutorConfigurations;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.constant.enums.Protocol;

import org.springframework.stereotype.Component;

/**
 * Builds what an executor needs to reach a host: over SSH with a login, or through the agent at
 * its ports with the agent's basic auth. Timeouts come from the executor configuration.
 */
@Component
public class ExecutorPropertiesBuilder {

    /**
     * The secret's passphrase is the private key text for a key login (PRIVATE_KEY,
     * LOCAL_PRIVATE_KEY) and the password otherwise.
     */
    public ConnectProperties buildSshExecutorProperties(Long vpcId, String address, Integer sshPort,
            SshSecret secret) {
        boolean byKey = secret.getType() == SshType.PRIVATE_KEY || secret.getType() == SshType.LOCAL_PRIVATE_KEY;
        Configuration configuration = ExecutorConfigurations.getConfiguration();
        return ConnectProperties.builder()
                .protocol(Protocol.SSH)
                .vpcId(vpcId)
                .address(address)
                .port(sshPort)
                .username(secret.getUsername())
                .password(byKey ? null : secret.getPassphrase())
                .privateKey(byKey ? secret.getPassphrase() : null)
                .connectTimeoutMillis(configuration.getHttpConnectTimeout())
                .readTimeoutMillis(configuration.getHttpReadTimeout())
                .build();
    }

    public ConnectProperties buildAgentExecutorProperties(Long vpcId, String address, Integer managerPort,
            Integer monitorPort, String username, String password) {
        Configuration configuration = ExecutorConfigurations.getConfiguration();
        return ConnectProperties.builder()
                .protocol(Protocol.HTTP)
                .vpcId(vpcId)
                .address(address)
                .port(managerPort)
                .monitorPort(monitorPort)
                .username(username)
                .password(password)
                .connectTimeoutMillis(configuration.getHttpConnectTimeout())
                .readTimeoutMillis(configuration.getHttpReadTimeout())
                .build();
    }
}
