/*
 * Calls run one after another on the calling thread, each with basic auth from
 * InternalRpcProperty; a failed call becomes a failed NodeCallResult instead of an exception, so
 * the aggregator sees one entry per instance.
 */
package com.veldevel.ocp.core.rpc;

import com.veldevel.ocp.core.distributed.server.DistributedServer;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls a path of this program's API on every other active instance and hands the replies to an
 * aggregator. A single instance has no others, so the aggregator gets an empty list.
 */
@Slf4j
@Component
public class NodeRpcDispatcher {

    /**
     * One RestTemplate with default settings, created here and shared by every call.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @Autowired
    private DistributedServerManager distributedServerManager;

    @Autowired
    private InternalRpcProperty internalRpcProperty;

    public <T, R> R dispatchAndAggregate(String path, HttpMethod method, Object body, Class<T> responseType,
            Function<List<NodeCallResult<T>>, R> aggregator) {
        List<NodeCallResult<T>> results = new ArrayList<>();
        // Servers are called in sequence, so the total wait is the sum of the single calls.
        for (DistributedServer server : distributedServerManager.getOtherActiveServers()) {
            results.add(call(server, path, method, body, responseType));
        }
        return aggregator.apply(results);
    }

    private <T> NodeCallResult<T> call(DistributedServer server, String path, HttpMethod method, Object body,
            Class<T> responseType) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(internalRpcProperty.readUsername(), internalRpcProperty.readPassword());
        try {
            T result = restTemplate.exchange("http://" + server.getId() + path, method,
                    new HttpEntity<>(body, headers), responseType).getBody();
            return new NodeCallResult<>(server.getId(), true, result, null);
        } catch (Exception e) {
            log.warn("Call {} on {} failed: {}", path, server.getId(), e.getMessage());
            return new NodeCallResult<>(server.getId(), false, null, e.getMessage());
        }
    }
}
