/*
 * Maps each supported KmsProviderType to an SDK client builder at startup and builds an SDK client
 * from a credential on request. init fills builderMap once after injection, and getSdkClient only
 * reads it. As a result, SANSEC and UNION reach the same builder as JNTASS.
 */
package com.veldevel.ocp.service.kms.factory;

import com.veldevel.ocp.core.constant.ob.tenant.KmsProviderType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.kms.builder.AlibabaApsaraKmsSdkClientBuilder;
import com.veldevel.ocp.service.kms.builder.AlibabaKmsSdkClientBuilder;
import com.veldevel.ocp.service.kms.builder.JnTassKmsSdkClientBuilder;
import com.veldevel.ocp.service.kms.builder.KmsSdkClientBuilder;
import com.veldevel.ocp.service.kms.builder.KoalKmsSdkClientBuilder;
import com.veldevel.ocp.service.kms.builder.TencentKmsSdkClientBuilder;
import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class KmsSdkClientFactory {

    @Resource
    private AlibabaKmsSdkClientBuilder alibabaKmsSdkClientBuilder;
    @Resource
    private AlibabaApsaraKmsSdkClientBuilder alibabaApsaraKmsSdkClientBuilder;
    @Resource
    private TencentKmsSdkClientBuilder tencentKmsSdkClientBuilder;
    @Resource
    private KoalKmsSdkClientBuilder koalKmsSdkClientBuilder;
    @Resource
    private JnTassKmsSdkClientBuilder jnTassKmsSdkClientBuilder;

    /**
     * Keyed by provider type; a type not put in init, such as NONE, has no builder and is rejected
     * by getSdkClient.
     */
    private final Map<KmsProviderType, KmsSdkClientBuilder<?>> builderMap = new EnumMap<>(KmsProviderType.class);

    @PostConstruct
    public void init() {
        builderMap.put(KmsProviderType.ALIBABA, alibabaKmsSdkClientBuilder);
        builderMap.put(KmsProviderType.ALIBABA_APSARA, alibabaApsaraKmsSdkClientBuilder);
        builderMap.put(KmsProviderType.TENCENT, tencentKmsSdkClientBuilder);
        builderMap.put(KmsProviderType.KOAL, koalKmsSdkClientBuilder);
        builderMap.put(KmsProviderType.JNTASS, jnTassKmsSdkClientBuilder);
        // SANSEC and UNION reuse the JNTASS builder, matching how KmsClientFactory maps their
        // clients.
        builderMap.put(KmsProviderType.SANSEC, jnTassKmsSdkClientBuilder);
        builderMap.put(KmsProviderType.UNION, jnTassKmsSdkClientBuilder);
    }

    /**
     * The caller chooses T, and the result is cast unchecked. A mismatched T therefore surfaces as
     * a ClassCastException where the caller uses the result, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public <T> T getSdkClient(KmsSdkClientCredential credential, KmsProviderType providerType) {
        // credential must be non-null, because both error paths read its access key id and
        // endpoint as the message arguments.
        if (providerType == null) {
            throw new IllegalArgumentException(ErrorCodes.KMS_SDK_CLIENT_INITIALIZE_ERROR,
                    new Object[] {credential.getAccessKeyId(), credential.getEndPoint()});
        }
        KmsSdkClientBuilder<?> builder = builderMap.get(providerType);
        if (builder == null) {
            throw new IllegalArgumentException(ErrorCodes.KMS_SDK_CLIENT_INITIALIZE_ERROR,
                    new Object[] {credential.getAccessKeyId(), credential.getEndPoint()});
        }
        return (T) builder.build(credential);
    }

}
