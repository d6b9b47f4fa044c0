/*
 * Sends JSON POST requests to the CMDB host and builds the signed auth block that subclasses put
 * in request bodies. post joins host and path, adds the account header, sends the body and parses
 * the reply text into the caller's generic type. getAuthConfig stamps the current time in seconds
 * and signs it.
 */
package com.veldevel.ocp.service.cmdb.client;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.service.cmdb.exception.CmdbApiException;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;
import com.veldevel.ocp.service.cmdb.model.request.AuthConfig;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Basic abstract class for cmdb operations.
 */
@Slf4j
@Deprecated(forRemoval = true)
public abstract class BaseOperation {

    private static final String HEADER_KEY_ACCOUNT = "account";

    private final CmdbConfig config;

    private final Client restClient;

    public BaseOperation(CmdbConfig config, Client restClient) {
        this.config = config;
        this.restClient = restClient;
    }

    CmdbConfig getConfig() {
        return config;
    }

    <T> T post(String path, Object body, GenericType<T> type) throws CmdbApiException {
        log.debug("[CMDB]:Begin to execute cmdb post request, path:{}, body:{}", path, body);
        try {
            // The HTTP status is not examined; the body is always read and parsed, so success must
            // be judged from the parsed payload.
            Invocation.Builder request = restClient.target(getUrl(path))
                    .request(MediaType.APPLICATION_JSON_TYPE);

            request.header(HEADER_KEY_ACCOUNT, config.getAccount());
            Response response = request.post(Entity.entity(body, MediaType.APPLICATION_JSON_TYPE));
            String json = response.readEntity(String.class);
            return JsonUtils.fromJsonToType(json, type.getType());
        } catch (Exception ex) {
            log.warn("[CMDB]:Failed to execute cmdb http request, errMsg:{}, cause:{}", ex.getMessage(), ex.getCause());
            // Any failure, from connecting to parsing, is wrapped in CmdbApiException with the
            // original as cause.
            throw new CmdbApiException(ex.getMessage(), ex);
        }
    }

    private String getSignature(long timestamp) {
        // The signed input is plain concatenation of account, access key and timestamp, hashed
        // with MD5 into 32 hex characters.
        String toEncrypt = config.getAccount() + config.getAccessKey() + timestamp;
        return DigestUtils.md5Hex(toEncrypt.getBytes(StandardCharsets.UTF_8));
    }

    private String getUrl(String path) {
        // Plain concatenation: if the host ends with "/" and the path starts with one, the URL
        // gets a double slash.
        return config.getHost().concat(path);
    }

    protected AuthConfig getAuthConfig() {
        AuthConfig authConfig = new AuthConfig();
        authConfig.setAccount(config.getAccount());
        authConfig.setAppName(config.getAppName());
        // Seconds, not milliseconds: 12345 ms becomes 12, and the same value is both sent and
        // signed.
        long timestamp = System.currentTimeMillis() / 1000;
        authConfig.setTimestamp(timestamp);
        authConfig.setSignature(getSignature(timestamp));
        return authConfig;
    }
}
