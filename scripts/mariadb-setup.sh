#!/usr/bin/env bash
# Installs (Debian's mariadb-server), starts MariaDB on this machine and creates the metadb
# (ocp_meta), the monitor database (ocp_monitor) and their user, and the SQL side of the proxy
# stand-in (below). Run as root; safe to run twice.
set -euo pipefail

DB_USER="${OCP_DB_USER:-ocp}"
DB_PASSWORD="${OCP_DB_PASSWORD:-ocp}"

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start || true
    if ! mariadb-admin ping --silent >/dev/null 2>&1; then
        mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
        nohup mysqld_safe >/dev/null 2>&1 &
    fi
    for _ in $(seq 1 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb-admin ping --silent >/dev/null

mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS ocp_meta DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS ocp_monitor DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON ocp_meta.* TO '${DB_USER}'@'localhost', '${DB_USER}'@'127.0.0.1';
GRANT ALL PRIVILEGES ON ocp_monitor.* TO '${DB_USER}'@'localhost', '${DB_USER}'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

# The SQL side of the proxy stand-in, for proxies whose SQL port is this MariaDB's: the proxy's
# table proxy_config in database oceanbase, reached as root@proxysys with a new proxy's empty
# password. Like a proxy, it keeps the values of password items as SHA-1.
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS oceanbase DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS oceanbase.proxy_config (
    cluster_name VARCHAR(128) NOT NULL,
    name VARCHAR(128) NOT NULL,
    value VARCHAR(4096) NOT NULL,
    config_level VARCHAR(32) NOT NULL,
    PRIMARY KEY (cluster_name, name, config_level)
);
CREATE OR REPLACE TRIGGER oceanbase.proxy_config_hash_password BEFORE INSERT ON oceanbase.proxy_config
    FOR EACH ROW SET NEW.value = IF(NEW.name LIKE '%password%' AND NEW.value <> '', SHA1(NEW.value), NEW.value);
CREATE USER IF NOT EXISTS 'root@proxysys'@'localhost';
CREATE USER IF NOT EXISTS 'root@proxysys'@'127.0.0.1';
GRANT SELECT, INSERT, DELETE ON oceanbase.proxy_config TO 'root@proxysys'@'localhost', 'root@proxysys'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is up with ocp_meta, ocp_monitor and the proxies' proxy_config"
