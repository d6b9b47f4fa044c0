#!/usr/bin/env bash
# Installs (Debian's mariadb-server), starts MariaDB on this machine and creates the metadb
# (ocp_meta), the monitor database (ocp_monitor) and their user. Run as root; safe to run twice.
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
echo "MariaDB is up with ocp_meta and ocp_monitor"
