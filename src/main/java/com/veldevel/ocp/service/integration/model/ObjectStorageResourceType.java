/*
 * Resource kinds named by ObjectStorageCredentialUsage, with NONE as its own value.
 */
package com.veldevel.ocp.service.integration.model;

public enum ObjectStorageResourceType {

    LOG_SERVICE_CLUSTER, SHARED_STORAGE_CLUSTER, NONE
}
