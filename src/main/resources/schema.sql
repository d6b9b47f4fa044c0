CREATE TABLE IF NOT EXISTS distributed_lock (
    lock_key VARCHAR(256) NOT NULL PRIMARY KEY,
    owner VARCHAR(128) NOT NULL,
    locked_at DATETIME(3) NOT NULL,
    expire_at DATETIME(3) NOT NULL
);

CREATE TABLE IF NOT EXISTS ocp_sequence (
    name VARCHAR(128) NOT NULL PRIMARY KEY,
    next_val BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS SPRING_SESSION (
    PRIMARY_ID CHAR(36) NOT NULL PRIMARY KEY,
    SESSION_ID CHAR(36) NOT NULL UNIQUE,
    CREATION_TIME BIGINT NOT NULL,
    LAST_ACCESS_TIME BIGINT NOT NULL,
    MAX_INACTIVE_INTERVAL INT NOT NULL,
    EXPIRY_TIME BIGINT NOT NULL,
    PRINCIPAL_NAME VARCHAR(100),
    INDEX SPRING_SESSION_IX1 (EXPIRY_TIME),
    INDEX SPRING_SESSION_IX2 (PRINCIPAL_NAME)
);

CREATE TABLE IF NOT EXISTS SPRING_SESSION_ATTRIBUTES (
    SESSION_PRIMARY_ID CHAR(36) NOT NULL,
    ATTRIBUTE_NAME VARCHAR(200) NOT NULL,
    ATTRIBUTE_BYTES BLOB NOT NULL,
    PRIMARY KEY (SESSION_PRIMARY_ID, ATTRIBUTE_NAME),
    FOREIGN KEY (SESSION_PRIMARY_ID) REFERENCES SPRING_SESSION (PRIMARY_ID) ON DELETE CASCADE
);

-- SOP tables: JPA maps them, the database keeps their timestamps
CREATE TABLE IF NOT EXISTS sop_task (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    sop_type VARCHAR(64) NOT NULL,
    target_param TEXT NOT NULL,
    step_config TEXT NOT NULL,
    comments VARCHAR(255),
    creator VARCHAR(255) NOT NULL,
    create_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_sop_task_name (name)
);

CREATE TABLE IF NOT EXISTS sop_execution (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sop_task_id BIGINT NOT NULL,
    status VARCHAR(32) NOT NULL,
    current_step_index INT,
    executor VARCHAR(255),
    context TEXT,
    start_time DATETIME(6),
    finish_time DATETIME(6),
    update_time TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    UNIQUE KEY uk_sop_execution_task (sop_task_id)
);

CREATE TABLE IF NOT EXISTS sop_step_execution (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sop_execution_id BIGINT NOT NULL,
    step_index INT NOT NULL,
    step_key VARCHAR(255) NOT NULL,
    step_name VARCHAR(255),
    status VARCHAR(32) NOT NULL,
    auto_run BIT,
    step_param TEXT,
    retry_count INT,
    error_message VARCHAR(1024),
    start_time DATETIME(6),
    finish_time DATETIME(6),
    create_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_sop_step_execution (sop_execution_id, step_index)
);

CREATE TABLE IF NOT EXISTS sop_step_task_instance (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sop_step_execution_id BIGINT NOT NULL,
    task_instance_id BIGINT NOT NULL,
    create_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_sop_step_task_instance_step (sop_step_execution_id)
);

CREATE TABLE IF NOT EXISTS mc_ocp_cluster (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    role VARCHAR(32) NOT NULL,
    status VARCHAR(32) NOT NULL,
    metadb_host VARCHAR(256),
    metadb_port VARCHAR(16),
    metadb_database VARCHAR(128),
    metadb_username VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS mc_ocp_config (
    id INT NOT NULL PRIMARY KEY,
    ocp_cluster_id BIGINT NOT NULL,
    role VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_replication_definition (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    source_ocp_cluster_id BIGINT NOT NULL,
    table_name VARCHAR(128) NOT NULL,
    valid TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS mc_replication_task (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    definition_id BIGINT NOT NULL,
    status VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_ob_cluster_lock (
    cluster_name VARCHAR(128) NOT NULL,
    ob_cluster_id BIGINT NOT NULL,
    locker_id BIGINT NOT NULL,
    locked_at DATETIME(3) NOT NULL,
    PRIMARY KEY (cluster_name, ob_cluster_id)
);

CREATE TABLE IF NOT EXISTS mc_tenant_log_backup_storage (
    ocp_cluster_id BIGINT NOT NULL,
    tenant_id BIGINT NOT NULL,
    backup_storage_type VARCHAR(16),
    storage_url VARCHAR(1024),
    log_backup_url VARCHAR(1024),
    update_time DATETIME(3) NOT NULL,
    PRIMARY KEY (ocp_cluster_id, tenant_id)
);

CREATE TABLE IF NOT EXISTS ob_health_check_record (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT,
    result LONGTEXT,
    create_time DATETIME NOT NULL,
    INDEX ob_health_check_record_ix1 (create_time)
);

-- The templates user schedule tasks can name: the system schedules (beans of their class names),
-- without parameters. The table is the TaskTemplateEntity one, created here so the rows go in
-- before JPA starts.
CREATE TABLE IF NOT EXISTS task_template (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    namei18n TEXT,
    descriptioni18n TEXT
);

INSERT IGNORE INTO task_template (name, namei18n) VALUES
    ('GetAgentAlarmsSchedule', '{"en-US":"Get agent alarms"}'),
    ('TableCleaningSchedule', '{"en-US":"Clean table records"}'),
    ('TenantSyncSchedule', '{"en-US":"Sync tenant information"}'),
    ('CheckArbitrationServiceSchedule', '{"en-US":"Check all arbitration service"}'),
    ('CleanExpiredHealthCheckRecordSchedule', '{"en-US":"Clean expired health check record"}');
