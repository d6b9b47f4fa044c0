package com.veldevel.ocp.service.ob.obsdk.config;

import com.veldevel.ocp.obsdk.connector.ConnectionMode;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * How this server connects to the clusters it manages: straight to a server (DIRECT, the default)
 * or through a proxy (PROXY). Setting: ocp.obsdk.connection-mode.
 */
@Getter
@Component
public class ObSdkConfig {

    @Value("${ocp.obsdk.connection-mode:DIRECT}")
    private ConnectionMode connectionMode;
}
