/*
 * Builds the rootserver_json text from a cluster's name, id, type and rootservice list, and reads
 * that list back. Writer and reader are tied together through the RS_LIST key.
 */
package com.veldevel.ocp.obops.cluster.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.model.ob.RootServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes a cluster's rootserver_json: {"ObRegion": name, "ObRegionId": obClusterId,
 * "Type": type, "RsList": [{"address", "role", "sql_port"}, ...]}.
 */
public class ClusterModelMapper {

    /**
     * Key shared by the writer and the reader. A stored json can be read back only while both use
     * the same key.
     */
    private static final String RS_LIST = "RsList";

    public static String buildRootserverJson(String clusterName, Long obClusterId, ObClusterType type,
            List<RootServer> rsList) {
        // LinkedHashMap makes the keys come out in the order they are put.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("ObRegion", clusterName);
        json.put("ObRegionId", obClusterId);
        // A null type is written as JSON null rather than omitted; otherwise the enum name, such
        // as PRIMARY, is written.
        json.put("Type", type == null ? null : type.name());
        json.put(RS_LIST, rsList);
        return JsonUtils.toJsonString(json);
    }

    /**
     * The servers of the json; empty for a blank json or one without a list.
     */
    public static List<RootServer> toRootSeverList(String rootserverJson) {
        if (StringUtils.isBlank(rootserverJson)) {
            return new ArrayList<>();
        }
        JsonNode node = JsonUtils.fromJson(rootserverJson, JsonNode.class);
        // A json that parses to nothing or has no RsList, such as {"ObRegion":"c1"}, gives an
        // empty list, never null.
        if (node == null || !node.has(RS_LIST)) {
            return new ArrayList<>();
        }
        // The RsList node is turned back into text and parsed as a list of RootServer; a null
        // result becomes an empty list.
        List<RootServer> list = JsonUtils.fromJsonList(node.get(RS_LIST).toString(), RootServer.class);
        return list == null ? new ArrayList<>() : list;
    }

    public static List<RootServer> buildRootSeverList(String rootserverJson) {
        // Gives the same result as toRootSeverList, to which it delegates.
        return toRootSeverList(rootserverJson);
    }
}
