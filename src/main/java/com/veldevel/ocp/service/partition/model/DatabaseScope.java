/*
 * Lists the two database scopes, Metadb and Monitordb, whose names are used as written.
 */
package com.veldevel.ocp.service.partition.model;

public enum  DatabaseScope {
    Metadb,
    Monitordb
}
