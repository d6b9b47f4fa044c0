/*
 * Maps each pre-check scenario to the ordered list of check-item key strings that apply to it. The
 * first call for a scenario builds the list from the enum-based key constants and caches an
 * unmodifiable copy. Later calls for that scenario return the same cached list. Access to the
 * cache is serialized through the synchronized getter, because the map is shared by all callers of
 * this component.
 */
package com.veldevel.ocp.service.precheck.common;

import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckScenario;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 预检查项注册表
 */
@Slf4j
@Component
public class PreCheckItemRegistry {

    /**
     * Keyed by scenario and filled lazily by getCheckItems; WeakHashMap is not thread-safe on its
     * own, so every access goes through the synchronized method.
     */
    private final Map<PreCheckScenario, List<String>> cache = new WeakHashMap<>();

    public synchronized List<String> getCheckItems(PreCheckScenario scenario) {
        // computeIfAbsent stores a value only when loadCheckItems returns normally, so an unknown
        // scenario throws on every call and never leaves a cache entry.
        return cache.computeIfAbsent(scenario, this::loadCheckItems);
    }

    private List<String> loadCheckItems(PreCheckScenario scenario) {
        List<String> items;
        // Switching on a null enum throws NullPointerException before any case is matched, so a
        // null scenario fails here rather than reaching the default branch.
        switch (scenario) {
            case CREATE_OB_CLUSTER:
                items = getCreateObClusterItems();
                break;
            case UPGRADE_OB_CLUSTER:
                items = getUpgradeObClusterItems();
                break;
            case CREATE_BINLOG_CLUSTER:
                items = getCreateBinlogClusterItems();
                break;
            case MOVE_OUT_OBPROXY_CLUSTER:
                items = getMoveOutObproxyClusterItems();
                break;
            default:
                // Reached only by a scenario constant that has no case above.
                throw new IllegalArgumentException("Unknown scenario: " + scenario);
        }
        // The builders collect into a mutable list; List.copyOf gives an unmodifiable one, so
        // callers cannot alter the shared cached list.
        return List.copyOf(items);
    }

    /**
     * Returns the 28 creation keys in the order they are listed here, because both List.of and the
     * mapping stream keep element order.
     */
    private List<String> getCreateObClusterItems() {
        return List.of(
                PreCheckItemKey.CREATE_OB_CLUSTER_NAME,
                PreCheckItemKey.HOST_STATUS,
                PreCheckItemKey.OCP_AGENT_STATUS,
                PreCheckItemKey.OBJECT_STORAGE_CONNECTIVITY,
                PreCheckItemKey.CREATE_OB_HOST_SERVICE,
                PreCheckItemKey.CLUSTER_HOST_VPCID_IDENTICAL,
                PreCheckItemKey.ZONE_HOST_ARCHITECTURE_IDENTICAL,
                PreCheckItemKey.CREATE_OB_PRIMARY_ZONE,
                PreCheckItemKey.CREATE_OB_RPM,
                PreCheckItemKey.CREATE_OB_ARB_VERSION,
                PreCheckItemKey.JVM_ENV_DEPENDENCIES,
                PreCheckItemKey.AVX2_INSTRUCTION_SET,
                PreCheckItemKey.ATOMICS_INSTRUCTION_SET,
                PreCheckItemKey.SQL_PORT_OCCUPIED,
                PreCheckItemKey.RPC_PORT_OCCUPIED,
                PreCheckItemKey.SQL_RPC_PORT_NOT_IDENTICAL,
                PreCheckItemKey.OS_USER_EXISTENCE,
                PreCheckItemKey.LOG_DATA_DISK_SIZE_COMPARE,
                PreCheckItemKey.DATA_DISK_USAGE,
                PreCheckItemKey.LOG_DISK_USAGE,
                PreCheckItemKey.LOG_DISK_SIZE,
                PreCheckItemKey.CREATE_OB_OBPROXY_LINK,
                PreCheckItemKey.OB_PARAMETERS,
                PreCheckItemKey.CREATE_STANDBY_ALLOW,
                PreCheckItemKey.STANDBY_CLUSTER_OB_PARAMETER,
                PreCheckItemKey.PRIMARY_STANDBY_HOST_CONNECTIVITY,
                PreCheckItemKey.CREATE_STANDBY_PRIMARY_CLUSTER,
                PreCheckItemKey.JDK_VERSION
        ).stream().map(PreCheckItemKey::getKey).collect(Collectors.toList());
    }

    /**
     * Returns the 24 upgrade keys in declaration order, converted to their string form through
     * getKey.
     */
    private List<String> getUpgradeObClusterItems() {
        return List.of(
                PreCheckItemKey.OB_CLUSTER_STATUS,
                PreCheckItemKey.OB_CLUSTER_CONNECTION,
                PreCheckItemKey.OB_CLUSTER_TYPE,
                PreCheckItemKey.OB_CLUSTER_PARAMETER,
                PreCheckItemKey.CLUSTER_USER_PERMISSION,
                PreCheckItemKey.TENANT_COMPATIBLE_VERSION,
                PreCheckItemKey.TENANT_PRIMARY_ZONE_PRIORITY,
                PreCheckItemKey.SYS_ZONE_PRIORITY,
                PreCheckItemKey.ROOT_SERVER_EXISTENCE,
                PreCheckItemKey.UPGRADE_OB_ZONE_ORDER,
                PreCheckItemKey.UPGRADE_OB_DEST_VERSION,
                PreCheckItemKey.UPGRADE_OB_PRIMARY_TENANT,
                PreCheckItemKey.UPGRADE_OB_STANDBY_SYNC,
                PreCheckItemKey.UPGRADE_OB_JAVA_EXTENSIONS,
                PreCheckItemKey.STANDBY_TENANT_VERSION,
                PreCheckItemKey.STANDBY_INTEGRITY,
                PreCheckItemKey.UPGRADE_OB_ROLLING,
                PreCheckItemKey.UPGRADE_OB_TENANT_PARAMETER,
                PreCheckItemKey.UPGRADE_OB_TENANT_COMPACTION,
                PreCheckItemKey.UPGRADE_OB_TABLET_COMPACTION,
                PreCheckItemKey.UPGRADE_OB_TEMP_REPLICA,
                PreCheckItemKey.UPGRADE_OB_BACKUP_TASK,
                PreCheckItemKey.UPGRADE_OB_SCHEMA_REFRESH,
                PreCheckItemKey.DYNAMIC_PARTITION_TABLE_EXISTENCE
        ).stream().map(PreCheckItemKey::getKey).collect(Collectors.toList());
    }

    /**
     * A single-item list, built through the same mapping so it has the same shape as the other
     * scenarios.
     */
    private List<String> getCreateBinlogClusterItems() {
        return List.of(PreCheckItemKey.BINLOG_METADB_CONNECTIVITY).stream()
                .map(PreCheckItemKey::getKey).collect(Collectors.toList());
    }

    /**
     * Also a single key, converted to its string form the same way.
     */
    private List<String> getMoveOutObproxyClusterItems() {
        return List.of(PreCheckItemKey.OBPROXY_CONFIG_URL_FORMAT).stream()
                .map(PreCheckItemKey::getKey).collect(Collectors.toList());
    }
}
