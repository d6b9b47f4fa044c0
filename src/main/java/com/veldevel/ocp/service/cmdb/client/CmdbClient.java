/*
 * Looks up app groups and servers in the CMDB and updates servers, through one Jersey client
 * backed by a pool of Apache connections. Each lookup returns an empty list at once on empty
 * input. Otherwise it builds a query with CmdbItemQueryHelper and goes through doGetItems, which
 * calls ItemOperation.queryItems, checks the reply flag and unwraps the item list. A server update
 * first resolves the app group name to its id with a lookup, then sends one batch update. After
 * close, getOperation throws, so no call that needs a request can go further.
 */
package com.veldevel.ocp.service.cmdb.client;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.service.cmdb.exception.CmdbApiException;
import com.veldevel.ocp.service.cmdb.exception.CmdbClientClosedException;
import com.veldevel.ocp.service.cmdb.helper.CmdbItemQueryHelper;
import com.veldevel.ocp.service.cmdb.model.AppGroup;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;
import com.veldevel.ocp.service.cmdb.model.CmdbResponse;
import com.veldevel.ocp.service.cmdb.model.CmdbServer;
import com.veldevel.ocp.service.cmdb.model.ServerState;
import com.veldevel.ocp.service.cmdb.model.request.AddAppGroupParam;
import com.veldevel.ocp.service.cmdb.model.request.ItemQueryParam;
import com.veldevel.ocp.service.cmdb.model.request.ItemUpdateParam;
import com.veldevel.ocp.service.cmdb.model.response.ItemPaginatedData;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.GenericType;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;

/**
 * Implement class for cmdb client.
 */
@Slf4j
@Deprecated(forRemoval = true)
public class CmdbClient implements Closeable {

    /**
     * Property names written into each item's property map by buildUpdateParams.
     */
    private static final String APP_GROUP_ID_KEY = "app_group_id";
    private static final String SERVER_STATE_KEY = "app_server_state";

    private final Client client;
    private final ItemOperation itemOperation;

    @Getter
    private final CmdbConfig cmdbConfig;

    /**
     * Anonymous subclasses keep the full nested generic type at runtime, which post hands to
     * JsonUtils so the paginated list is parsed into the right element class.
     */
    private static final GenericType<CmdbResponse<ItemPaginatedData<AppGroup>>> APP_GROUP_TYPE
            = new GenericType<CmdbResponse<ItemPaginatedData<AppGroup>>>() {};
    private static final GenericType<CmdbResponse<ItemPaginatedData<CmdbServer>>> CMDB_SERVER_TYPE
            = new GenericType<CmdbResponse<ItemPaginatedData<CmdbServer>>>() {};

    /**
     * Set by close and checked by getOperation on every request path.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Client for cmdb service client init.
     */
    public CmdbClient(CmdbConfig config) {
        ClientConfig clientConfig = new ClientConfig();
        // Config timeouts are treated as seconds and converted to the milliseconds Jersey expects,
        // e.g. 5 becomes 5000.
        clientConfig.property(ClientProperties.CONNECT_TIMEOUT, config.getConnectTimeout() * 1000);
        clientConfig.property(ClientProperties.READ_TIMEOUT, config.getReadTimeout() * 1000);
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // At most 10 pooled connections in total and per route; since every request goes to the
        // one configured host, at most 10 requests are in flight at once.
        connectionManager.setMaxTotal(10);
        connectionManager.setDefaultMaxPerRoute(10);
        clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER, connectionManager);
        // Responses are read with the shared Jackson mapper; the Apache connector is what makes
        // the connection manager property above take effect.
        clientConfig.register(new JacksonJsonProvider(JacksonFactory.jsonMapper()));
        clientConfig.connectorProvider(new ApacheConnectorProvider());
        this.cmdbConfig = config;
        this.client = JerseyClientBuilder.createClient(clientConfig);
        // The item operation shares this Jersey client and config rather than owning its own.
        this.itemOperation = new ItemOperation(config, client);
    }

    /**
     * Get client operation for service item, such as app group and server with some query conditions.
     *
     * @return ItemOperation
     */
    public ItemOperation getOperation() {
        // Every request goes through here, so after close each request path fails with
        // CmdbClientClosedException before anything is sent.
        if (closed.get()) {
            throw new CmdbClientClosedException("cmdb client is already closed!");
        }
        return itemOperation;
    }

    public List<AppGroup> listAppGroupsByApp(String appName) {
        // Empty input returns an empty list without any request; the same guard precedes each
        // lookup below.
        if (StringUtils.isEmpty(appName)) {
            return Collections.emptyList();
        }
        return doGetItems(CmdbItemQueryHelper.buildQueryAppGroupParam(appName), APP_GROUP_TYPE);
    }

    public List<CmdbServer> listCmdbServersByAppGroups(List<String> appGroupNames) {
        if (CollectionUtils.isEmpty(appGroupNames)) {
            return Collections.emptyList();
        }
        // Only this one request is sent, built with the arguments 1 and 10000; no further pages
        // are fetched.
        return doGetItems(CmdbItemQueryHelper.buildDumpServerByAppGroups(appGroupNames, 1, 10000), CMDB_SERVER_TYPE);
    }

    public List<AppGroup> listAppGroupsByNameIn(Collection<String> appGroupNames) {
        if (CollectionUtils.isEmpty(appGroupNames)) {
            return Collections.emptyList();
        }
        return doGetItems(CmdbItemQueryHelper.buildQueryAppGroupParam(appGroupNames), APP_GROUP_TYPE);
    }

    public List<CmdbServer> listServerByIpIn(List<String> ipList) {
        if (ipList == null || ipList.isEmpty()) {
            return Collections.emptyList();
        }
        return doGetItems(CmdbItemQueryHelper.buildDumpServerByIpParam(ipList), CMDB_SERVER_TYPE);
    }

    public List<CmdbServer> listServersBySnList(List<String> snList) {
        if (snList == null || snList.isEmpty()) {
            return Collections.emptyList();
        }

        return doGetItems(CmdbItemQueryHelper.buildDumpServerBySnParam(snList), CMDB_SERVER_TYPE);
    }

    public Long addAppGroup(String appGroupName, String appName, String schema, List<String> pes,
                            List<String> employeeGroupNames) {
        AddAppGroupParam param = AddAppGroupParam.builder()
                .name(appGroupName)
                .appName(appName)
                .schemaName(schema)
                .pes(pes)
                .employeeGroupNames(employeeGroupNames).build();
        try {
            // checkSuccess turns a reply flagged unsuccessful into CmdbApiException; otherwise the
            // reply's value is returned.
            CmdbResponse<Long> response = this.getOperation().addAppGroup(param);
            checkSuccess(response);
            return response.getValue();
        } catch (CmdbApiException ex) {
            log.warn("[CMDB]:Add app group fail.", ex);
            // Rethrown unchanged after logging, whereas updateServer and doGetItems wrap the
            // exception.
            throw ex;
        }
    }

    public void updateServer(List<String> snList, String appGroup, ServerState state) {
        try {
            // The app group lookup in buildUpdateParams runs inside this try, so an unknown group
            // name also lands in the catch below.
            CmdbResponse<?> response = this.getOperation().updateItems(buildUpdateParams(snList, appGroup, state));
            checkSuccess(response);
        } catch (CmdbApiException e) {
            log.warn("[CMDB]:Update server info fail.", e);

            // The new exception is built from a message naming the inputs only; the original
            // exception is kept in the log line above.
            throw new CmdbApiException(String.format(
                    "[CMDB]:Failed to update cmdb server, snList: %s, appGroup: %s, state: %s",
                    snList, appGroup, state));
        }
    }

    private <T> List<T> doGetItems(ItemQueryParam param, GenericType<CmdbResponse<ItemPaginatedData<T>>> type) {
        try {
            CmdbResponse<ItemPaginatedData<T>> resp = this.getOperation().queryItems(param, type);
            checkSuccess(resp);
            // A null or empty item list becomes an empty list, so callers get no null from here.
            if (CollectionUtils.isEmpty(resp.getValue().getItemList())) {
                return Collections.emptyList();
            }
            return resp.getValue().getItemList();
        } catch (CmdbApiException ex) {
            log.warn("[CMDB]:Get server from cmdb fail.", ex);
            // The rethrown exception carries the original's message and cause, not the original
            // exception itself.
            throw new CmdbApiException("[CMDB]:failed to get item from cmdb , errMsg:'" + ex.getMessage()
                    + "', cause:" + ex.getCause(), ex.getCause());
        }
    }

    private List<ItemUpdateParam> buildUpdateParams(List<String> snList, String appGroup, ServerState serverState) {
        // One map is shared by every item, so all serial numbers receive identical properties;
        // with a blank appGroup and a null state the map stays empty.
        Map<String, Object> propertyMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(appGroup)) {
            // Costs an extra lookup request before the update and throws if no group has that
            // name.
            long appGroupId = getAppGroupId(appGroup);
            propertyMap.put(APP_GROUP_ID_KEY, appGroupId);
        }
        if (serverState != null) {
            propertyMap.put(SERVER_STATE_KEY, serverState.getValue());
        }
        // Example: snList [a, b] with only a state gives two params, a and b, each with the map
        // {app_server_state: the state's value}.
        return snList.stream().map(
                s -> ItemUpdateParam.builder().sn(s).propertyMap(propertyMap).build()).collect(Collectors.toList());
    }

    private Long getAppGroupId(String appGroup) {
        List<AppGroup> appGroups = listAppGroupsByNameIn(Collections.singletonList(appGroup));
        if (appGroup == null || appGroups.size() == 0) {
            throw new CmdbApiException("[CMDB]:App group not found, app group name:" + appGroup);
        }
        // When several groups match, the first one returned supplies the id.
        return appGroups.get(0).getId();
    }

    private void checkSuccess(CmdbResponse<?> response) {
        // The server's error code and message are logged at info and put into the thrown
        // exception.
        if (!response.isSuccess()) {
            String errMsg = String.format("[CMDB]:failed to execute cmdb api, error code:%s, error msg:%s",
                    response.getErrorCode(), response.getErrorMessage());
            log.info(errMsg);
            throw new CmdbApiException(errMsg);
        }
    }

    @Override
    public void close() {
        // The flag is set after the Jersey client is closed; from then on getOperation rejects
        // every call.
        this.client.close();
        this.closed.set(true);
    }
}
