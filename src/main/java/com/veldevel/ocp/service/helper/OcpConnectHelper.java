/*
 * Checks whether a Prometheus server is reachable by fetching its build-info endpoint over HTTP
 * and reading the JSON status and version. checkPrometheusConnect validates address and port,
 * calls getPrometheusBuildInfo for the raw body, parses it, and reports success only when the
 * status is "success". Timeouts and connection-pool limits come from configuration and are applied
 * to a new HttpCaller built for every request.
 */
package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.util.web.HttpCaller;
import com.veldevel.ocp.service.integration.model.PrometheusBuildInfoData;
import com.veldevel.ocp.service.integration.model.PrometheusBuildInfoResponse;

import java.net.URI;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * prometheus 连通性测试
 */
@Slf4j
@Service
public class OcpConnectHelper {

    /**
     * When Spring injects these fields, the placeholder default after the colon is used if the
     * property is unset, not the field initialiser.
     */
    @Value("${ocp.monitor.scanner.connect-timeout-ms:500}")
    private int connectTimeoutMs = 500;

    @Value("${ocp.monitor.scanner.read-timeout-ms:3000}")
    private int readTimeoutMs = 3000;

    @Value("${ocp.monitor.scanner.max-total-connections:40}")
    private int maxTotalConnections = 0;

    @Value("${ocp.monitor.scanner.max-connections-per-route:20}")
    private int maxConnectionsPerRoute = 0;

    private static final String URL = "/api/v1/status/buildinfo";

    /**
     * 连通性测试
     *
     * @return 返回key为是否连接成功，value为版本号
     */
    public Pair<Boolean, String> checkPrometheusConnect(String address, String port, String username, String password) {
        // This failure result, false with an empty version, is also the early return for a blank
        // address or port.
        Pair<Boolean, String> pair = Pair.of(false, "");
        if (StringUtils.isBlank(address) || StringUtils.isBlank(port)) {
            return pair;
        }
        String responseBody = getPrometheusBuildInfo(address, port, username, password);
        PrometheusBuildInfoResponse response = JsonUtils.fromJson(responseBody, PrometheusBuildInfoResponse.class);
        // A null parsed response or any status other than "success" counts as failure and is
        // logged with the raw body.
        if (Objects.nonNull(response) && "success".equals(response.getStatus())) {
            String version = "";
            PrometheusBuildInfoData data = response.getData();
            // A successful response without a data block still reports success, with an empty
            // version.
            if (data != null) {
                version = data.getVersion();
            }
            log.info("checkPrometheusConnect success! address:{}, port:{}, username:{}, responseBody:{}",
                    address, port, username, responseBody);
            return Pair.of(true, version);
        } else {
            log.info("checkPrometheusConnect fail! address:{}, port:{}, username:{}, responseBody:{}",
                    address, port, username, responseBody);
            return pair;
        }
    }

    /**
     * 获取prometheus的build信息
     */
    public String getPrometheusBuildInfo(String address, String port, String username, String password) {
        String url = "http://" + address + ":" + port + URL;
        if (StringUtils.isNotBlank(address) && (address.startsWith("http") || address.startsWith("https"))) {
            url = address + ":" + port + URL;
        }
        try {
            HttpCaller.HttpClientConfig config = HttpCaller.HttpClientConfig.builder()
                    .username(username)
                    .password(password)
                    .connectTimeoutMs(connectTimeoutMs)
                    .readTimeoutMs(readTimeoutMs)
                    .maxTotalConnections(maxTotalConnections)
                    .maxConnectionsPerRoute(maxConnectionsPerRoute)
                    .build();

            // Built per call, so each check uses the credentials passed in.
            HttpCaller caller = new HttpCaller(config);
            return caller.getAsString(new URI(url));
        } catch (Exception e) {
            log.error("getPrometheusBuildInfo url:{}, fail!", url, e);
            return null;
        }
    }

}
