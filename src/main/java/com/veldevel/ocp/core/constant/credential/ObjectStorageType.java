/*
 * Kind of object storage service; three kinds are defined.
 */
package com.veldevel.ocp.core.constant.credential;

public enum ObjectStorageType {
    S3,
    OSS,
    OBS,
}
