/*
 * Builds Apsara DefaultAcsClient instances from a KMS credential and two SSL properties. build
 * delegates to createApsaraKmsSdkClient and turns any failure into an UnexpectedException with
 * KMS_SDK_CLIENT_CREATE_ERROR. The creator reads the SSL properties on every call and may load a
 * PEM CA through buildTrustManagerFromPem. Each client it returns is pinned to the credential's
 * endpoint.
 */
package com.veldevel.ocp.service.kms.builder;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.http.HttpClientConfig;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.annotation.Resource;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AlibabaApsaraKmsSdkClientBuilder implements KmsSdkClientBuilder<DefaultAcsClient> {

    /**
     * Package-visible property names: ignore-ssl-certs turns verification off, and ssl-cert-path
     * names a PEM CA file used when verification stays on.
     */
    static final String IGNORE_SSL_CERTS_PROPERTY = "ocp.kms.apsara.ignore-ssl-certs";
    static final String SSL_CERT_PATH_PROPERTY = "ocp.kms.apsara.ssl-cert-path";

    @Resource
    private PropertyService propertyService;

    @Override
    public DefaultAcsClient build(KmsSdkClientCredential credential) {
        try {
            return createApsaraKmsSdkClient(credential);
        } catch (Exception e) {
            // A null credential makes the creator throw, so it is checked here before the endpoint
            // is read for the log and the error arguments.
            String endpoint = credential != null ? credential.getEndPoint() : null;
            log.error("create alibabaApsaraKms sdk client failed, kmsProviderType: {}, endpoint: {}, error: {}",
                    "ALIBABA_APSARA", endpoint, e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.KMS_SDK_CLIENT_CREATE_ERROR,
                    new Object[] {"ALIBABA_APSARA", endpoint, e.getMessage()});
        }
    }

    public DefaultAcsClient createApsaraKmsSdkClient(KmsSdkClientCredential credential) throws Exception {
        // Region is mandatory: it names the profile.
        String region = credential.getRegion();
        if (region == null || region.isEmpty()) {
            throw new IllegalArgumentException("region is required for ALIBABA_APSARA KMS");
        }
        DefaultProfile profile = DefaultProfile.getProfile(region,
                credential.getAccessKeyId(),
                credential.getAccessKeySecret());

        HttpClientConfig cfg = HttpClientConfig.getDefault();
        // SSL verification is skipped only when the property is explicitly "true"
        boolean ignoreSsl = "true".equalsIgnoreCase(propertyService.getProperty(IGNORE_SSL_CERTS_PROPERTY));
        // When SSL is ignored, the protocol type keeps the HttpClientConfig default; only the
        // verifying branch forces HTTPS.
        if (ignoreSsl) {
            cfg.setIgnoreSSLCerts(true);
            log.info("AlibabaApsara KMS SSL verification disabled (ignore-ssl-certs=true)");
        } else {
            cfg.setProtocolType(ProtocolType.HTTPS);
            String certPath = propertyService.getProperty(SSL_CERT_PATH_PROPERTY);
            if (StringUtils.isNotEmpty(certPath)) {
                // The single trust manager built from the PEM file decides trust on its own; with
                // no path configured, the JVM default truststore applies.
                X509TrustManager trustManager = buildTrustManagerFromPem(certPath);
                cfg.setX509TrustManagers(new X509TrustManager[] {trustManager});
                log.info("AlibabaApsara KMS SSL verification enabled with custom cert: {}", certPath);
            } else {
                log.info("AlibabaApsara KMS SSL verification enabled with JVM default truststore");
            }
        }
        profile.setHttpClientConfig(cfg);
        DefaultAcsClient client = new DefaultAcsClient(profile);
        // The endpoint is this client's own; DefaultProfile.addEndpoint would set it for every
        // client of the region.
        client.setEndpointResolver(request -> credential.getEndPoint());
        return client;
    }

    /**
     * 从 X.509 PEM 证书文件构建 X509TrustManager
     */
    X509TrustManager buildTrustManagerFromPem(String certPath) throws Exception {
        // generateCertificate reads one certificate from the stream, so only the first certificate
        // in the file is trusted.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert;
        try (InputStream in = new FileInputStream(certPath)) {
            cert = (X509Certificate) cf.generateCertificate(in);
        }

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty keystore; setCertificateEntry fails on a keystore
        // that was never loaded.
        ks.load(null, null);
        ks.setCertificateEntry("apsara-ca", cert);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore holds only the apsara-ca entry, so the factory's trust managers accept only
        // chains that end at that CA.
        tmf.init(ks);

        // The first X509TrustManager the factory offers is returned; if there is none, an
        // IllegalStateException names the file.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X509TrustManager found after loading cert: " + certPath);
    }
}
