/*
 * Builds ItemQueryParam values for the CMDB client. Each names an item type (app_group or server),
 * the field to match, the accepted values and a page. Every query except the app-group server dump
 * asks for page 1 with up to 10000 items.
 */
package com.veldevel.ocp.service.cmdb.helper;

import com.veldevel.ocp.service.cmdb.model.request.ItemQueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds the item queries of the CMDB client.
 */
@Deprecated(forRemoval = true)
public final class CmdbItemQueryHelper {

    public static final String APP_GROUP = "app_group";
    public static final String SERVER = "server";
    /**
     * The fixed queries fetch only this single page, so at most 10000 items come back for each of
     * them.
     */
    private static final int DEFAULT_PAGE_SIZE = 10000;

    private CmdbItemQueryHelper() {}

    /**
     * The app groups of an app.
     */
    public static ItemQueryParam buildQueryAppGroupParam(String appName) {
        // A single value, so only groups whose app_name equals appName match.
        return query(APP_GROUP, "app_name", Collections.singletonList(appName), 1, DEFAULT_PAGE_SIZE);
    }

    /**
     * The app groups with these names.
     */
    public static ItemQueryParam buildQueryAppGroupParam(Collection<String> appGroupNames) {
        // Copies the collection into a list, since ItemQueryParam holds a List.
        return query(APP_GROUP, "name", new ArrayList<>(appGroupNames), 1, DEFAULT_PAGE_SIZE);
    }

    /**
     * Paging is left to the caller: page and pageSize go through unchanged.
     */
    public static ItemQueryParam buildDumpServerByAppGroups(List<String> appGroupNames, int page, int pageSize) {
        return query(SERVER, "app_group_name", appGroupNames, page, pageSize);
    }

    public static ItemQueryParam buildDumpServerByIpParam(List<String> ipList) {
        return query(SERVER, "ip", ipList, 1, DEFAULT_PAGE_SIZE);
    }

    public static ItemQueryParam buildDumpServerBySnParam(List<String> snList) {
        return query(SERVER, "sn", snList, 1, DEFAULT_PAGE_SIZE);
    }

    private static ItemQueryParam query(String itemType, String field, List<String> values, int page, int pageSize) {
        return ItemQueryParam.builder().itemType(itemType).field(field).values(values)
                .page(page).pageSize(pageSize).build();
    }
}
