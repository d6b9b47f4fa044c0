// Stand-in for the Koal KMS SDK's client builder.
package com.zentafen.sdk.bundle;

import com.zentafen.sdk.common.ClientConfig;

public final class KoalClientBuilder {

    private final ClientConfig config;

    private KoalClientBuilder(ClientConfig config) {
        this.config = config;
    }

    public static KoalClientBuilder config(ClientConfig config) {
        if (config.getKmsAddress() == null || config.getKmsAddress().isEmpty()) {
            throw new IllegalArgumentException("kmsAddress is required");
        }
        return new KoalClientBuilder(config);
    }

    public KcsUniftyClient getKcsClient() {
        return new KcsUniftyClient(config.getKmsAddress());
    }
}
