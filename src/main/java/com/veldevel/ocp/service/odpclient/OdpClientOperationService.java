/*
 * Keeps the proxyro password held by each OCP node's local ODP client in step with the OB clusters
 * this OCP manages. When the application is ready, an async pass reads every cluster name, skips
 * the meta cluster, looks up each cluster's sys-tenant proxyro credential and writes it to the
 * local ODP client only where the client lacks it, logging and swallowing per-cluster failures.
 * For a password change, updateAllOcpProxroPasswd posts the parameters as JSON to each other
 * active OCP server's updateLocalOdpProxyroPasswd endpoint, then runs updateLocalProxyroPasswd
 * itself, with checkUpdateResult requiring each outcome to be SUCCESSFUL or ODP_INACTIVE. Each
 * path builds a new JDBC-based operator from the ODP client config per call.
 */
package com.veldevel.ocp.service.odpclient;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Lazy;
import com.veldevel.ocp.core.distributed.server.DistributedServer;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.obsdk.config.OdpSocketConfig;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.obproxy.JdbcOdpPasswordOperator;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdResult;
import com.veldevel.ocp.service.odpclient.model.UpdateResult;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class OdpClientOperationService {

    @Autowired
    private OdpClientConfig odpClientConfig;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private DistributedServerManager distributedServerManager;

    @Autowired
    private OdpClientChecker odpClientChecker;

    @Autowired
    private InternalRpcProperty internalRpcProperty;

    /**
     * The local setting picks the scheme for every peer URL, so peers are addressed with the same
     * scheme this node uses.
     */
    @Value("${server.ssl.enabled:false}")
    private boolean sslEnabled;

    /**
     * Built on first use and then reused for all peer calls; the 2 s connect and 5 s read timeouts
     * bound how long one unresponsive peer can stall the fan-out.
     */
    private final Lazy<RestTemplate> restTemplate = Lazy.of(() -> {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout(2000);
        simpleClientHttpRequestFactory.setReadTimeout(5000);
        return new RestTemplate(simpleClientHttpRequestFactory);
    });

    private final Lazy<HttpHeaders> httpHeaders = Lazy.of(() -> {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Cache-Control", "no-cache");

        String username = internalRpcProperty.readUsername();
        String password = internalRpcProperty.readPassword();
        headers.setBasicAuth(username, password);

        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    });

    @EventListener(ApplicationReadyEvent.class)
    @Async
    public void initProxyroPassword() {
        log.info("Init local odp rich client proxyro password");
        // One operator serves every cluster in the loop below.
        OdpPasswordOperator odpClientOperator = getLocalOdpClientOperator();
        List<ObClusterEntity> clusterEntities = clusterDaoManager.allCluster();
        // Distinct collapses entities sharing a name, so each cluster name is written at most
        // once.
        List<String> clusterNames = clusterEntities.stream().map(ObClusterEntity::getName)
                .distinct().collect(Collectors.toList());
        String metaClusterName = propertyManager.getOcpMetaClusterName();
        for (String clusterName : clusterNames) {
            if (clusterName.equals(metaClusterName)) {
                // the meta cluster is skipped
                continue;
            }
            initProxyroPassword(odpClientOperator, clusterName);
        }
    }

    public UpdateProxyroPasswdResult updateLocalProxyroPasswd(UpdateProxyroPasswdParam param) {
        // A null param is rejected with COMMON_ILLEGAL_ARGUMENT before any logging or ODP access.
        ExceptionUtils.require(param != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, param);
        log.info("Update local proxyro password, cluster name list:{}", param.getClusterNameList());

        // Checking connectivity first yields ODP_INACTIVE instead of FAILED, which
        // checkUpdateResult only logs rather than rejects.
        if (!odpClientChecker.checkConnectable()) {
            log.warn("Local odp client is not alive, just skip update proxyro password!");
            return UpdateProxyroPasswdResult.builder().result(UpdateResult.ODP_INACTIVE).build();
        }

        // Any Throwable becomes a FAILED result carrying its message, so callers receive a result
        // instead of an exception; clusters updated before the failure keep their new password.
        try {
            OdpPasswordOperator odpPasswordOperator = getLocalOdpClientOperator();
            for (String clusterName : param.getClusterNameList()) {
                // Names unknown to this OCP are skipped, so one list can be sent to every node.
                if (!clusterDaoManager.isClusterExist(clusterName)) {
                    log.warn("Cluster '{}' is not found in this ocp, just skip.", clusterName);
                    continue;
                }
                // Unlike the startup path, the old password is passed along with the new one.
                odpPasswordOperator.updateProxyroPassword(clusterName, param.getOldPassword(), param.getNewPassword());
            }
            log.info("Success to update local proxyro password");
            return UpdateProxyroPasswdResult.builder().result(UpdateResult.SUCCESSFUL).build();
        } catch (Throwable th) {
            log.warn("Failed to update local proxyro password", th);
            return UpdateProxyroPasswdResult.builder().result(UpdateResult.FAILED).errMsg(th.getMessage()).build();
        }
    }

    public void updateAllOcpProxroPasswd(UpdateProxyroPasswdParam param) {
        ExceptionUtils.require(param != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, param);
        log.info("Update proxyro password of odp rich client in all ocp node, cluster list:{}",
                param.getClusterNameList());
        // Peers are updated first and the local node last.
        List<DistributedServer> otherOcpServers = distributedServerManager.getOtherActiveServers();
        DistributedServer localServer = distributedServerManager.getLocalServer();
        for (DistributedServer server : otherOcpServers) {
            // The server id serves as the host part of the peer URL.
            String address = server.getId();
            log.info("Update {} proxyro password", server.getId());
            HttpEntity<?> request = new HttpEntity<>(JsonUtils.toJsonString(param), httpHeaders.get());
            String url = updateProxyroPasswdUrl(address);
            UpdateProxyroPasswdResult result = restTemplate.get().postForObject(url, request,
                    UpdateProxyroPasswdResult.class);
            // Each peer's result is checked before the next peer is contacted.
            checkUpdateResult(result, server);
            log.info("Success to update {} proxyro password", address);
        }
        log.info("Update local odp client proxyro password");
        UpdateProxyroPasswdResult result = updateLocalProxyroPasswd(param);
        checkUpdateResult(result, localServer);
        log.info("Success to update local odp client proxyro password");
    }

    /**
     * ODP_INACTIVE is logged and tolerated; FAILED fails the require with COMMON_UNEXPECTED, the
     * peer's errMsg and the server id.
     */
    private void checkUpdateResult(UpdateProxyroPasswdResult result, DistributedServer server) {
        UpdateResult updateResult = result.getResult();
        if (UpdateResult.ODP_INACTIVE.equals(updateResult)) {
            log.warn("ocp server {} odp client is not alive, failed to update proxyro password!", server.getId());
            return;
        }
        ExceptionUtils.require(updateResult.equals(UpdateResult.SUCCESSFUL), ErrorCodes.COMMON_UNEXPECTED,
                result.getErrMsg(), server.getId());
    }

    /**
     * The config server URL is the OCP config address followed by the GetObProxyConfig services
     * query, so the ODP client reads its proxy config from this OCP.
     */
    private OdpPasswordOperator getLocalOdpClientOperator() {
        OdpSocketConfig config = odpClientConfig.toSocketConfig();
        config.setObproxyConfigServerUrl(String.format(
                "%s/services?Action=GetObProxyConfig&User_ID=admin&UID=alibaba",
                propertyManager.getConfigAddress()));
        // The root password is stored encrypted in properties and decrypted with the legacy
        // encryptor before logging in as root@proxysys.
        String password = Encryptors.ocpLegacy().decrypt(propertyManager.getOdpRootDefaultPassword());
        return new JdbcOdpPasswordOperator(config, "root@proxysys", password);
    }

    /**
     * The hasProxyroPassword check makes repeated runs write nothing when the client already holds
     * the password; the catch keeps one failing cluster from stopping the others.
     */
    private void initProxyroPassword(OdpPasswordOperator odpClientOperator, String clusterName) {
        log.info("Update cluster:{} proxyro password", clusterName);
        try {
            Optional<String> optional = acquireProxyroPassword(clusterName);

            if (!optional.isPresent()) {
                log.warn("Proxyro password of cluster:{} not found, just skip to update.", clusterName);
                return;
            }

            String password = optional.get();
            if (!odpClientOperator.hasProxyroPassword(clusterName, password)) {
                odpClientOperator.updateProxyroPassword(clusterName, password);
            }
            log.info("Success to update proxyro password of cluster:{}", clusterName);
        } catch (Throwable th) {
            log.warn("Failed to update proxyro password of cluster:{}, err:{}", clusterName, th.getMessage());
        }
    }

    /**
     * A null credential becomes an empty Optional, which the caller skips with a warning.
     */
    private Optional<String> acquireProxyroPassword(String clusterName) {
        String password = credentialService.acquireObPassword(clusterName, "sys", "proxyro");
        return Optional.ofNullable(password);
    }

    private String updateProxyroPasswdUrl(String address) {
        String schema = sslEnabled ? "https" : "http";
        return schema + "://" + address + "/api/v2/odp/client/updateLocalOdpProxyroPasswd";
    }
}
