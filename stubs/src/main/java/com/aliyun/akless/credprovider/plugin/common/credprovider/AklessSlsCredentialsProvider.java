// Stand-in for the AkLess plugin's log-service credentials provider (no AkLess gateway here): hands out the key pair it was made with.
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.openservices.log.common.auth.Credentials;
import com.aliyun.openservices.log.common.auth.CredentialsProvider;
import com.aliyun.openservices.log.common.auth.DefaultCredentials;

public class AklessSlsCredentialsProvider implements CredentialsProvider {

    private final Credentials credentials;

    public AklessSlsCredentialsProvider(String accessKeyId, String accessKeySecret) {
        this.credentials = new DefaultCredentials(accessKeyId, accessKeySecret);
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }
}
