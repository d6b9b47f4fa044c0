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
