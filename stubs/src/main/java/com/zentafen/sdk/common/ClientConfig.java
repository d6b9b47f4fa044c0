// Stand-in for the Koal KMS SDK's client settings; only kmsAddress is used by the stand-in client, which speaks plain HTTP.
package com.zentafen.sdk.common;

import lombok.Data;

@Data
public class ClientConfig {
    private String kmsAddress;
    private String accessKey;
    private String secretKey;
    private String secretKeyVersion;
    private boolean useTLS;
    private boolean kcspMode;
    private String protocol;
    private boolean useRsa;
    private String keyStorePath;
    private String keyStorePassword;
    private String trustStorePath;
    private String trustStorePassword;
}
