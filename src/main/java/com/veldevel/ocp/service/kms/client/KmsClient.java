/*
 * Common contract for provider-specific KMS clients. Each operation takes a request plus the
 * tenant's KmsSecret and returns a result object, which the implementations here mark ok or error
 * with the request id.
 */
package com.veldevel.ocp.service.kms.client;

import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyRequest;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyRequest;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyRequest;

public interface KmsClient {

    DescribeKeyInfo describeKey(DescribeKeyRequest request, KmsSecret kmsSecret);

    GenerateDataKeyInfo generateDataKey(GenerateDataKeyRequest request, KmsSecret kmsSecret);

    DecryptDataKeyInfo decryptDataKey(DecryptDataKeyRequest request, KmsSecret kmsSecret);

}
