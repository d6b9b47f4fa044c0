package com.veldevel.ocp.core.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Checks that an S3-compatible object storage answers with the access key.
 */
public class S3ObjectStorageChecker {

    private static final int TIMEOUT_MILLIS = 10000;

    private final S3AccessKey accessKey;

    public S3ObjectStorageChecker(S3AccessKey accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * Lists the buckets of the key; throws the client's exception when the storage cannot be
     * reached or refuses the key.
     */
    public void checkConnectivity() {
        ClientConfiguration configuration = new ClientConfiguration()
                .withConnectionTimeout(TIMEOUT_MILLIS)
                .withSocketTimeout(TIMEOUT_MILLIS)
                .withMaxErrorRetry(0);
        AmazonS3 client = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(accessKey.getEndpoint(),
                        accessKey.getRegion()))
                .withCredentials(new AWSStaticCredentialsProvider(
                        new BasicAWSCredentials(accessKey.getAccessKeyId(), accessKey.getAccessKeySecret())))
                .withClientConfiguration(configuration)
                .withPathStyleAccessEnabled(true)
                .build();
        try {
            client.listBuckets();
        } finally {
            client.shutdown();
        }
    }
}
