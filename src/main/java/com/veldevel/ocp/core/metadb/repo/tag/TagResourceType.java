package com.veldevel.ocp.core.metadb.repo.tag;

/**
 * Kind of resource a tag is put on.
 */
public enum TagResourceType {
    HOST,
}
