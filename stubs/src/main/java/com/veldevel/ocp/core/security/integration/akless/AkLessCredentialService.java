// Stand-in for the AkLess credential exchange (no AkLess gateway here): the given key pair is used as it is.
package com.veldevel.ocp.core.security.integration.akless;

import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessSlsCredentialsProvider;

import org.springframework.stereotype.Component;

@Component
public class AkLessCredentialService {

    public AklessSlsCredentialsProvider initAkLessSlsCredentialsProvider(String accessKeyId, String accessKeySecret,
            AkLessGatewayServiceType serviceType) {
        return new AklessSlsCredentialsProvider(accessKeyId, accessKeySecret);
    }
}
