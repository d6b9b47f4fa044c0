/*
 * Wraps item queries, batch updates and app group creation as POSTs to three fixed CMDB paths,
 * each sent through BaseOperation.post. Every call builds its request with a fresh auth block, so
 * timestamp and signature are recomputed for each request. Updates and app group creation also
 * attach an operator taken from the config. Each payload and parsed response is logged at info
 * level.
 */
package com.veldevel.ocp.service.cmdb.client;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.service.cmdb.exception.CmdbApiException;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;
import com.veldevel.ocp.service.cmdb.model.CmdbResponse;
import com.veldevel.ocp.service.cmdb.model.request.AddAppGroupParam;
import com.veldevel.ocp.service.cmdb.model.request.ItemQueryParam;
import com.veldevel.ocp.service.cmdb.model.request.ItemQueryRequest;
import com.veldevel.ocp.service.cmdb.model.request.ItemUpdateParam;
import com.veldevel.ocp.service.cmdb.model.request.ItemUpdateRequest;
import com.veldevel.ocp.service.cmdb.model.request.Operator;

import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.GenericType;

import lombok.extern.slf4j.Slf4j;

/**
 * Item operations on cmdb: query items, batch update items and create app groups.
 */
@Slf4j
@Deprecated(forRemoval = true)
public class ItemOperation extends BaseOperation {
    /**
     * Each path is appended to the configured host by BaseOperation.getUrl.
     */
    private static final String ITEM_DUMP_PATH = "/item/dump";
    private static final String ITEM_BATCH_UPDATE_PATH = "/item/batch_update";
    private static final String ITEM_ADD_PATH = "/app_group/insert";

    /**
     * Wildcard payload type: update replies are only checked for success, so their value is not
     * mapped to a concrete class.
     */
    private static final GenericType<CmdbResponse<?>> CMDB_RESPONSE_TYPE
            = new GenericType<CmdbResponse<?>>() {};
    private static final GenericType<CmdbResponse<Long>> ADD_APP_GROUP_RESPONSE = new GenericType<CmdbResponse<Long>>() {
    };

    public ItemOperation(CmdbConfig config, Client restClient) {
        super(config, restClient);
    }

    public <T> CmdbResponse<T> queryItems(ItemQueryParam param, GenericType<CmdbResponse<T>> genericType)
            throws CmdbApiException {
        ItemQueryRequest req = new ItemQueryRequest();
        req.setItem(param);
        // Query requests carry auth but no operator, unlike the update and insert requests built
        // by buildUpdateRequest.
        req.setAuth(getAuthConfig());

        // The query item, without the auth block, is logged at info level, and so is the response.
        log.info("[CMDB]:Query items, body={}", JsonUtils.toJsonString(param));

        // Throws CmdbApiException on transport or parse failure; a reply flagged unsuccessful is
        // returned as is, for the caller to check.
        CmdbResponse<T> responseResult = post(ITEM_DUMP_PATH, req, genericType);

        log.info("[CMDB]:Query items, resp={}", JsonUtils.toJsonString(responseResult));

        return responseResult;
    }

    public CmdbResponse<?> updateItems(List<ItemUpdateParam> itemList) throws CmdbApiException {
        ItemUpdateRequest<List<ItemUpdateParam>> req = buildUpdateRequest(itemList);

        log.info("[CMDB]:Batch update items, body={}", JsonUtils.toJsonString(itemList));

        CmdbResponse<?> responseResult = post(ITEM_BATCH_UPDATE_PATH, req, CMDB_RESPONSE_TYPE);

        log.info("[CMDB]:Batch update items, resp={}", JsonUtils.toJsonString(responseResult));

        return responseResult;
    }

    public CmdbResponse<Long> addAppGroup(AddAppGroupParam param) throws CmdbApiException {
        // Reuses the update envelope, so app group creation is sent with the same auth and
        // operator fields as a batch update.
        ItemUpdateRequest<AddAppGroupParam> req = buildUpdateRequest(param);

        log.info("[CMDB]:Add app group, body={}", JsonUtils.toJsonString(param));

        CmdbResponse<Long> responseResult = post(ITEM_ADD_PATH, req, ADD_APP_GROUP_RESPONSE);

        log.info("[CMDB]:Add app group, resp={}", JsonUtils.toJsonString(responseResult));

        return responseResult;
    }

    /**
     * Generic so the same envelope carries either a list of update params or a single
     * AddAppGroupParam.
     */
    private <T> ItemUpdateRequest<T> buildUpdateRequest(T item) {
        ItemUpdateRequest<T> request = new ItemUpdateRequest<>();
        request.setItem(item);
        request.setAuth(getAuthConfig());
        Operator operator = new Operator();
        // Worker id and nickname come from the config, so every write is attributed to the one
        // configured employee.
        operator.setWorkerId(getConfig().getEmployeeId());
        operator.setNick(getConfig().getEmployeeNickname());
        request.setOperator(operator);

        return request;
    }

}
