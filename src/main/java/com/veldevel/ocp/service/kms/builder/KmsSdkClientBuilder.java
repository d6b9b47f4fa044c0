/*
 * Contract for turning a KMS credential into a vendor-specific SDK client of type T.
 */
package com.veldevel.ocp.service.kms.builder;

import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;

public interface KmsSdkClientBuilder<T> {
    T build(KmsSdkClientCredential credential);
}
