package com.veldevel.ocp.service.precheck.model;

/**
 * 预检查项 key，与 {@link PreCheckItem#getItemKey()} 的返回值对应
 */
public enum PreCheckItemKey {
    /**
     * In every constant the key string equals the constant name, so fromKey(k) and valueOf(k) find
     * the same constant for any known key.
     */
    CREATE_OB_CLUSTER_NAME("CREATE_OB_CLUSTER_NAME"),
    HOST_STATUS("HOST_STATUS"),
    /**
     * OCP Agent 状态检查预检查项 key
     */
    OCP_AGENT_STATUS("OCP_AGENT_STATUS"),
    OBJECT_STORAGE_CONNECTIVITY("OBJECT_STORAGE_CONNECTIVITY"),
    CREATE_OB_HOST_SERVICE("CREATE_OB_HOST_SERVICE"),
    /**
     * 集群主机 VPC-ID 一致性校验预检查项 key
     */
    CLUSTER_HOST_VPCID_IDENTICAL("CLUSTER_HOST_VPCID_IDENTICAL"),
    ZONE_HOST_ARCHITECTURE_IDENTICAL("ZONE_HOST_ARCHITECTURE_IDENTICAL"),
    CREATE_OB_PRIMARY_ZONE("CREATE_OB_PRIMARY_ZONE"),
    CREATE_OB_RPM("CREATE_OB_RPM"),
    /**
     * ARB 版本校验
     */
    CREATE_OB_ARB_VERSION("CREATE_OB_ARB_VERSION"),
    /**
     * JVM 环境依赖校验
     */
    JVM_ENV_DEPENDENCIES("JVM_ENV_DEPENDENCIES"),
    /**
     * AVX2 指令集检查
     */
    AVX2_INSTRUCTION_SET("AVX2_INSTRUCTION_SET"),
    /**
     * Atomics 指令集检查
     */
    ATOMICS_INSTRUCTION_SET("ATOMICS_INSTRUCTION_SET"),
    /**
     * 主机 SQL 端口占用预检查
     */
    SQL_PORT_OCCUPIED("SQL_PORT_OCCUPIED"),
    /**
     * 主机 RPC 端口占用预检查
     */
    RPC_PORT_OCCUPIED("RPC_PORT_OCCUPIED"),
    /**
     * SQL 端口与 RPC 端口不一致预检查
     */
    SQL_RPC_PORT_NOT_IDENTICAL("SQL_RPC_PORT_NOT_IDENTICAL"),
    /**
     * 系统用户存在性预检查
     */
    OS_USER_EXISTENCE("OS_USER_EXISTENCE"),
    /**
     * 日志盘与数据盘总大小比较预检查
     */
    LOG_DATA_DISK_SIZE_COMPARE("LOG_DATA_DISK_SIZE_COMPARE"),
    /**
     * 数据盘使用率检查预检查
     */
    DATA_DISK_USAGE("DATA_DISK_USAGE"),
    /**
     * 日志盘使用率检查预检查
     */
    LOG_DISK_USAGE("LOG_DISK_USAGE"),
    /**
     * 日志盘大小检查预检查
     */
    LOG_DISK_SIZE("LOG_DISK_SIZE"),
    /**
     * 创建 OBProxy 连通性预检查 key
     */
    CREATE_OB_OBPROXY_LINK("CREATE_OB_OBPROXY_LINK"),
    /**
     * 集群参数预检查
     */
    OB_PARAMETERS("OB_PARAMETERS"),
    /**
     * 创建 Standby 集群是否允许的检查
     */
    CREATE_STANDBY_ALLOW("CREATE_STANDBY_ALLOW"),
    /**
     * 创建 Standby 集群 OB 参数预检查
     */
    STANDBY_CLUSTER_OB_PARAMETER("STANDBY_CLUSTER_OB_PARAMETER"),
    /**
     * 主备集群主机连通性预检查
     */
    PRIMARY_STANDBY_HOST_CONNECTIVITY("PRIMARY_STANDBY_HOST_CONNECTIVITY"),
    /**
     * 主备集群主库检查
     */
    CREATE_STANDBY_PRIMARY_CLUSTER("CREATE_STANDBY_PRIMARY_CLUSTER"),
    /**
     * JDK 版本检查
     */
    JDK_VERSION("JDK_VERSION"),
    /**
     * OB 集群状态检查
     */
    OB_CLUSTER_STATUS("OB_CLUSTER_STATUS"),
    /**
     * OB 集群连接检查
     */
    OB_CLUSTER_CONNECTION("OB_CLUSTER_CONNECTION"),
    /**
     * OB 集群类型检查
     */
    OB_CLUSTER_TYPE("OB_CLUSTER_TYPE"),

    /**
     * OB 集群的参数差异检查
     */
    OB_CLUSTER_PARAMETER("OB_CLUSTER_PARAMETER"),
    /**
     * 集群账号权限检查预检查项 key
     */
    CLUSTER_USER_PERMISSION("CLUSTER_USER_PERMISSION"),
    /**
     * 租户兼容版本检查预检查项 key
     */
    TENANT_COMPATIBLE_VERSION("TENANT_COMPATIBLE_VERSION"),
    /**
     * 租户主可用区优先级检查预检查项 key
     */
    TENANT_PRIMARY_ZONE_PRIORITY("TENANT_PRIMARY_ZONE_PRIORITY"),
    /**
     * sys租户主可用区优先级检查预检查项 key
     */
    SYS_ZONE_PRIORITY("SYS_ZONE_PRIORITY"),
    /**
     * 根服务器存在性检查预检查项
     */
    ROOT_SERVER_EXISTENCE("ROOT_SERVER_EXISTENCE"),
    // ---------- 集群升级 Check ----------
    /**
     * 升级可用区顺序检查
     */
    UPGRADE_OB_ZONE_ORDER("UPGRADE_OB_ZONE_ORDER"),
    /**
     * 升级目标版本验证
     */
    UPGRADE_OB_DEST_VERSION("UPGRADE_OB_DEST_VERSION"),
    /**
     * 升级主租户状态检查
     */
    UPGRADE_OB_PRIMARY_TENANT("UPGRADE_OB_PRIMARY_TENANT"),
    /**
     * 升级备库同步状态检查
     */
    UPGRADE_OB_STANDBY_SYNC("UPGRADE_OB_STANDBY_SYNC"),
    /**
     * 升级 Java 扩展验证
     */
    UPGRADE_OB_JAVA_EXTENSIONS("UPGRADE_OB_JAVA_EXTENSIONS"),
    /**
     * 备租户版本兼容性检查
     */
    STANDBY_TENANT_VERSION("STANDBY_TENANT_VERSION"),
    /**
     * 主备完整性验证检查
     */
    STANDBY_INTEGRITY("STANDBY_INTEGRITY"),
    /**
     * 滚动升级检查
     */
    UPGRADE_OB_ROLLING("UPGRADE_OB_ROLLING"),
    /**
     * 升级时租户参数检查
     */
    UPGRADE_OB_TENANT_PARAMETER("UPGRADE_OB_TENANT_PARAMETER"),
    /**
     * 升级时租户合并状态检查
     */
    UPGRADE_OB_TENANT_COMPACTION("UPGRADE_OB_TENANT_COMPACTION"),
    /**
     * 升级时 tablet 合并状态检查
     */
    UPGRADE_OB_TABLET_COMPACTION("UPGRADE_OB_TABLET_COMPACTION"),
    /**
     * 升级时临时副本检查
     */
    UPGRADE_OB_TEMP_REPLICA("UPGRADE_OB_TEMP_REPLICA"),
    /**
     * 升级时进行中的备份任务
     */
    UPGRADE_OB_BACKUP_TASK("UPGRADE_OB_BACKUP_TASK"),
    /**
     * 升级时 schema 刷新状态检查
     */
    UPGRADE_OB_SCHEMA_REFRESH("UPGRADE_OB_SCHEMA_REFRESH"),
    /**
     * 预检查动态分区表
     */
    DYNAMIC_PARTITION_TABLE_EXISTENCE("DYNAMIC_PARTITION_TABLE_EXISTENCE"),
    /**
     * 预检查 binlog 集群与 metadb 的连通性
     */
    BINLOG_METADB_CONNECTIVITY("BINLOG_METADB_CONNECTIVITY"),
    /**
     * 预检查 OBProxy 集群配置项 obConfigUrl 格式是否合法
     */
    OBPROXY_CONFIG_URL_FORMAT("OBPROXY_CONFIG_URL_FORMAT");

    /**
     * This key is what fromKey matches against and what toString returns, so logs and string
     * concatenation show it.
     */
    private final String key;

    PreCheckItemKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Unlike valueOf, this never throws: a null or unknown key returns null, so callers must
     * handle null.
     */
    public static PreCheckItemKey fromKey(String key) {
        if (key == null) {
            return null;
        }
        // This is a linear scan over all constants with an exact, case-sensitive match.
        // "host_status" or " HOST_STATUS" find nothing.
        for (PreCheckItemKey value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * This returns the key rather than relying on Enum.toString(). The output is the same while
     * key and name match, but it follows the key if they ever differ.
     */
    @Override
    public String toString() {
        return key;
    }
}
