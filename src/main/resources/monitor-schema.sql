CREATE TABLE IF NOT EXISTS metric_data (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    interval_seconds INT NOT NULL,
    metric_name VARCHAR(128) NOT NULL,
    labels VARCHAR(4096) NOT NULL,
    value DOUBLE NOT NULL,
    collect_time BIGINT NOT NULL,
    KEY idx_metric_data_name_time (metric_name, collect_time)
);

CREATE TABLE IF NOT EXISTS ob_server_arbitration_status (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    svr_ip VARCHAR(64) NOT NULL,
    svr_port INT NOT NULL,
    status VARCHAR(64) NOT NULL,
    collect_time BIGINT NOT NULL,
    KEY idx_ob_server_arbitration_status_cluster (cluster_id)
);
