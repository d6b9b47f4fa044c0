package com.veldevel.ocp.kms.spi.client;

import com.veldevel.ocp.kms.spi.config.ClientConfig;
import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest;
import com.veldevel.ocp.kms.spi.request.DescribeKeyRequest;
import com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest;
import com.veldevel.ocp.kms.spi.result.DecryptDataKeyResult;
import com.veldevel.ocp.kms.spi.result.DescribeKeyResult;
import com.veldevel.ocp.kms.spi.result.GenerateDataKeyResult;

/**
 * A KMS vendor client found through ServiceLoader or a plug-in jar. An implementation has a public
 * no-args constructor; it is created once per credential and initialised with init before any
 * other call. A failed call throws.
 */
public interface KmsSpiClient {

    void init(ClientConfig clientConfig, HttpConfig httpConfig) throws Exception;

    DescribeKeyResult describeKey(DescribeKeyRequest request) throws Exception;

    GenerateDataKeyResult generateDataKey(GenerateDataKeyRequest request) throws Exception;

    DecryptDataKeyResult decryptDataKey(DecryptDataKeyRequest request) throws Exception;
}
