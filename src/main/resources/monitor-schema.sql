CREATE TABLE IF NOT EXISTS metric_data (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    interval_seconds INT NOT NULL,
    metric_name VARCHAR(128) NOT NULL,
    labels VARCHAR(4096) NOT NULL,
    value DOUBLE NOT NULL,
    collect_time BIGINT NOT NULL,
    KEY idx_metric_data_name_time (metric_name, collect_time)
);
