package com.veldevel.ocp.service.kms;

import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;

/**
 * Key operations used for OceanBase TDE: describe a key, generate a data key of a requested byte
 * length, or decrypt a data key blob, each call carrying a requestId and an obSignatureKey.
 */
public interface ObKmsTdeService {

    DescribeKeyInfo describeKey(String keyId, String requestId, String obSignatureKey);

    GenerateDataKeyInfo generateDataKey(String keyId, String requestId, int numberOfBytes, String obSignatureKey);

    DecryptDataKeyInfo decryptDataKey(String keyId, String ciphertextBlob, String requestId, String obSignatureKey);

}
