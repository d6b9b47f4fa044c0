/*
 * Sends audit events to an SLS logstore, either as a batch built from creation params or as a
 * single persisted task entity. Both async entry points get a client from createSLSClient, choose
 * a topic by whether the request URL contains the user-site domain, map each record to a LogItem
 * with the same set of keys, and call PutLogs once. Send failures are only logged. With AkLess
 * enabled, the client comes from Lazy holders that handleConfigChange replaces. Otherwise a fresh
 * client with the static key pair is built for each send.
 */
package com.veldevel.ocp.service.audit.apsara;

import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessSlsCredentialsProvider;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Lazy;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventEntity;
import com.veldevel.ocp.core.metadb.repo.audit.repository.AuditEventRepository;
import com.veldevel.ocp.core.security.integration.AasProperties;
import com.veldevel.ocp.core.security.integration.OamProperties;
import com.veldevel.ocp.core.security.integration.akless.AkLessCredentialService;
import com.veldevel.ocp.core.security.integration.akless.AkLessGatewayServiceType;
import com.veldevel.ocp.core.security.integration.akless.AkLessProperties;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.audit.model.AuditEventResource;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;

import jakarta.servlet.http.HttpServletRequest;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when apsara.audit.enabled equals "true", ignoring case, so callers must
 * tolerate its absence when auditing is off.
 */
@Slf4j
@Service
@ConditionalOnExpression("'${apsara.audit.enabled}'.equalsIgnoreCase('true')")
public class AuditEventSLSService {

    @Autowired
    private AuditEventSLSProperties slsProperties;
    @Autowired
    private AasProperties aasProperties;
    @Autowired
    private AuditEventRepository auditEventRepository;
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private AkLessCredentialService akLessCredentialService;

    @Autowired
    private AkLessProperties akLessProperties;

    /**
     * The pattern has no offset or fraction, so both are dropped and times print as the wall-clock
     * values of whatever offset each OffsetDateTime carries.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * This is volatile because handleConfigChange swaps the holder on the event thread while
     * pushToSLSExecutor threads read it.
     */
    private volatile Lazy<AklessSlsCredentialsProvider> aklessProviderLazy = Lazy.of(this::createAkLessProvider);

    /**
     * Its supplier reads aklessProviderLazy when it runs, so the client is built on whichever
     * provider holder is current at that moment.
     */
    private volatile Lazy<Client> aklessClientLazy = Lazy.of(this::createAkLessClient);

    /**
     * Each call returns a new Client bound to the given endpoint and static key pair.
     */
    public static Client newSLSClient(String endpoint, String accessId, String accessKey) {
        return new Client(endpoint, accessId, accessKey);
    }

    /**
     * This runs on the pushToSLSExecutor pool, so the caller does not wait. The single status and
     * endTime are stamped on every param, and all items go in one PutLogs call. requestUrl must be
     * non-null because the topic lookup calls contains on it. Only LogException is caught and
     * logged, with no retry.
     */
    @Async("pushToSLSExecutor")
    public void sendSLSLog(List<CreateAuditEventParam> params, EventStatus status,
            OffsetDateTime endTime, String requestUrl) {
        Client client = createSLSClient();
        String topic = getSLSTopicFromUserOrigin(requestUrl);
        try {
            // The final empty argument is the log source. An empty params list still results in a
            // PutLogs call with no items.
            client.PutLogs(slsProperties.getSlsProjectName(), slsProperties.getSlsLogstoreName(), topic,
                    constructLogItems(params, status, endTime), "");
            log.info("success to send operation log to SLS, topic: {}, logSize: {}", topic, params.size());
        } catch (LogException ex) {
            log.warn("fail to send operation log to SLS, error: {}", ex.getMessage());
        }
    }

    /**
     * This sends one entity as a one-item batch. Its status and end time come from the entity
     * itself rather than from arguments.
     */
    @Async("pushToSLSExecutor")
    public void sendSLSLogByTask(AuditEventEntity entity) {
        Client client = createSLSClient();
        String topic = getSLSTopicFromUserOrigin(entity.getRequestUrl());
        try {
            List<LogItem> items = new ArrayList<>(1);
            items.add(constructLogByTask(entity));
            client.PutLogs(slsProperties.getSlsProjectName(), slsProperties.getSlsLogstoreName(), topic, items, "");
            log.info("success to send task operation log to SLS, topic: {}, taskId: {}", topic, entity.getTaskId());
        } catch (LogException ex) {
            log.warn("fail to send task operation log to SLS, error: {}", ex.getMessage());
        }
    }

    /**
     * This is a plain substring test on the whole URL, so the domain matching anywhere, including
     * in a query string, selects the user-site topic. Any other URL goes to the ops-site topic.
     */
    public String getSLSTopicFromUserOrigin(String requestPath) {
        return requestPath.contains(aasProperties.getUserSiteDomain()) ?
                slsProperties.getUserSiteSlsTopic() : slsProperties.getOpsSiteSlsTopic();
    }

    /**
     * This produces one LogItem per param, in list order. The keys match constructLogByTask
     * exactly, so both paths write the same schema.
     */
    private List<LogItem> constructLogItems(List<CreateAuditEventParam> params, EventStatus status,
            OffsetDateTime endTime) {
        List<LogItem> logItems = new ArrayList<>();
        params.forEach(param -> {
            LogItem logItem = new LogItem();
            // startTime, eventType, executionType, operatorId and resourceType are dereferenced
            // and must be non-null. The plain string fields are pushed as they are.
            logItem.PushBack("startTime", param.getStartTime().format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
            logItem.PushBack("eventType", param.getEventType().toString());
            logItem.PushBack("operationEvent", param.getOperationEvent());
            logItem.PushBack("operatorName", param.getOperatorName());
            logItem.PushBack("executeType", param.getExecutionType().toString());
            // The "category" key carries the event info text.
            logItem.PushBack("category", param.getEventInfo());
            logItem.PushBack("clientIp", param.getClientIp());
            logItem.PushBack("serverIp", param.getServerIp());
            logItem.PushBack("operatorId", param.getOperatorId().toString());
            logItem.PushBack("requestUrl", param.getRequestUrl());
            logItem.PushBack("failedReason", param.getFailedReason());
            // Only resource id, name and parent are copied. formResourceTargetJson then keeps just
            // id and name.
            List<AuditEventResource> resources = param.getResources().stream()
                    .map(res -> AuditEventResource.builder()
                            .resourceId(res.getResourceId())
                            .resourceName(res.getResourceName())
                            .parentResource(res.getParentResource())
                            .build())
                    .collect(Collectors.toList());
            logItem.PushBack("target", formResourceTargetJson(param.getResourceType().toString(),
                    param.getOperationEvent(), resources));
            logItem.PushBack("resourceType", param.getResourceType().toString());
            logItem.PushBack("status", status.toString());
            logItem.PushBack("endTime", endTime.format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
            // This stores only the last dot-separated segment of the signature, for example
            // "pkg.Svc.create" becomes "create".
            logItem.PushBack("method", getMethodName(param.getMethodSignature()));
            logItem.PushBack("role", param.getRole());
            logItem.PushBack("aliUid", param.getAliUid());
            logItems.add(logItem);
        });
        return logItems;
    }

    /**
     * This mirrors constructLogItems for a stored entity. The event name, operator role, status
     * and endTime are read from their entity counterparts, and endTime must be non-null here.
     */
    private LogItem constructLogByTask(AuditEventEntity entity) {
        LogItem logItem = new LogItem();
        logItem.PushBack("startTime", entity.getStartTime().format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
        logItem.PushBack("eventType", entity.getEventType().toString());
        logItem.PushBack("operationEvent", entity.getEventName());
        logItem.PushBack("operatorName", entity.getOperatorName());
        logItem.PushBack("executeType", entity.getExecutionType().toString());
        logItem.PushBack("category", entity.getEventInfo());
        logItem.PushBack("clientIp", entity.getClientIp());
        logItem.PushBack("serverIp", entity.getServerIp());
        logItem.PushBack("operatorId", entity.getOperatorId().toString());
        logItem.PushBack("requestUrl", entity.getRequestUrl());
        logItem.PushBack("failedReason", entity.getFailedReason());
        List<AuditEventResource> resources = entity.getResources().stream()
                .map(res -> AuditEventResource.builder()
                        .resourceId(res.getResourceId())
                        .resourceName(res.getResourceName())
                        .parentResource(res.getParentResource())
                        .build())
                .collect(Collectors.toList());
        logItem.PushBack("target", formResourceTargetJson(entity.getResourceType().toString(),
                entity.getEventName(), resources));
        logItem.PushBack("resourceType", entity.getResourceType().toString());
        logItem.PushBack("status", entity.getStatus().toString());
        logItem.PushBack("endTime", entity.getEndTime().format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
        logItem.PushBack("method", getMethodName(entity.getMethodSignature()));
        logItem.PushBack("role", entity.getOperatorRole());
        logItem.PushBack("aliUid", entity.getAliUid());
        return logItem;
    }

    /**
     * Null or empty input logs a warning and yields "". Input without a dot is returned whole,
     * since split gives a one-element array.
     */
    private String getMethodName(String methodSignature) {
        if (StringUtils.isEmpty(methodSignature)) {
            log.warn("the audit event method signature, {}", methodSignature);
            return "";
        }
        String[] signs = methodSignature.split("\\.");
        return signs[signs.length - 1];
    }

    /**
     * OamProperties is fetched from the context on every call rather than injected. Every target
     * shares the same region, resource type and desc, so three resources give a three-entry JSON
     * list differing only in id and name.
     */
    private String formResourceTargetJson(String resourceType, String desc, List<AuditEventResource> resources) {
        OamProperties oamProperties = BeanUtils.getBean(OamProperties.class);
        List<ResourceTarget> targets = resources.stream()
                .map(res -> new ResourceTarget(oamProperties.getRegionName(), resourceType,
                        res.getResourceId(), res.getResourceName(), desc))
                .collect(Collectors.toList());
        return JsonUtils.toJsonString(targets);
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private static class ResourceTarget {
        private String regionid;
        private String resourcename;
        private String resourcetype;
        private Long resourceid;
        private String desc;

        /**
         * The argument order puts id before name, unlike the field order, and the call in
         * formResourceTargetJson follows this order.
         */
        public ResourceTarget(String region, String resourcetype, Long resourceid, String resourcename, String desc) {
            this.regionid = region;
            this.resourcetype = resourcetype;
            this.resourceid = resourceid;
            this.resourcename = resourcename;
            this.desc = desc;
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private class Category {
        private String request;
        private String desc;

        public Category(String request, String desc) {
            this.request = request;
            this.desc = desc;
        }
    }

    /**
     * The null check lets the static path run when no AkLess properties bean is injected. The
     * static path builds a new Client on every send, while the AkLess path goes through the shared
     * holder.
     */
    private Client createSLSClient() {
        if (akLessProperties != null && akLessProperties.isEnabled()) {
            return aklessClientLazy.get();
        }
        log.info("Using static credentials for SLS client");
        return newSLSClient(
            slsProperties.getSlsEndpoint(),
            slsProperties.getSlsAccessKey(),
            slsProperties.getSlsAccessSecret());
    }

    /**
     * The static key and secret are passed as inputs for the AkLess provider. A null provider or
     * any exception returns null, and createAkLessClient reads that null as the signal to fall
     * back.
     */
    private AklessSlsCredentialsProvider createAkLessProvider() {
        try {
            log.info("Creating AkLess CredentialsProvider");
            AklessSlsCredentialsProvider provider = akLessCredentialService
                    .initAkLessSlsCredentialsProvider(
                            slsProperties.getSlsAccessKey(),
                            slsProperties.getSlsAccessSecret(),
                            AkLessGatewayServiceType.SLS_INNER);

            if (provider != null) {
                // Only the access key id is logged here, not the secret.
                log.info("Successfully created AkLess Provider, initial accessKey: {}",
                        provider.getCredentials().getAccessKeyId());
                return provider;
            } else {
                log.warn("Failed to create AkLess Provider, will use static credentials in Client");
                return null;
            }
        } catch (Exception e) {
            log.error("Exception creating AkLess Provider: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * This never throws. A null provider or any exception during construction yields a client with
     * the static key pair, so sending can continue when AkLess setup fails.
     */
    private Client createAkLessClient() {
        try {
            log.info("Creating AkLess SLS Client (once)");
            AklessSlsCredentialsProvider provider = aklessProviderLazy.get();
            if (provider != null) {
                Client client = new Client(
                        slsProperties.getSlsEndpoint(),
                        provider);
                log.info("Successfully created AkLess SLS Client with Provider");
                return client;
            } else {
                log.warn("Provider is null, creating Client with static credentials");
                return newSLSClient(
                        slsProperties.getSlsEndpoint(),
                        slsProperties.getSlsAccessKey(),
                        slsProperties.getSlsAccessSecret());
            }
        } catch (Exception e) {
            log.error("Exception creating AkLess Client: {}", e.getMessage(), e);
            return newSLSClient(
                    slsProperties.getSlsEndpoint(),
                    slsProperties.getSlsAccessKey(),
                    slsProperties.getSlsAccessSecret());
        }
    }

    /**
     * On an environment refresh, both holders are replaced if any changed key has an SLS or AkLess
     * prefix. The next send then rebuilds the provider and client from the new values.
     */
    @EventListener
    public void handleConfigChange(EnvironmentChangeEvent event) {
        // The event lists only the keys that changed, so refreshes that touch unrelated properties
        // keep the existing holders.
        boolean configChanged = event.getKeys().stream().anyMatch(
                key -> key.startsWith("ocp.event.audit.apsara.sls")
                        || key.startsWith("ocp.iam.auth.apsara.akless")
        );
        if (configChanged) {
            log.info("Detected SLS/AkLess config change, resetting cached Provider and Client");
            // The provider holder is replaced first. A client built between the two assignments
            // therefore already reads the new provider holder and not the old one.
            aklessProviderLazy = Lazy.of(this::createAkLessProvider);
            aklessClientLazy = Lazy.of(this::createAkLessClient);
        }
    }
}
