package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Locale;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Base response class for KMS operations.
 * Provides common fields and methods for API responses.
 */
@Data
@Slf4j
public class KmsBaseInfo {

    @JsonProperty("RequestId")
    private String requestId;

    @JsonProperty("Code")
    private String code;

    /**
     * Primitive, so false unless set; error() never assigns it and leaves whatever value it
     * already held.
     */
    @JsonProperty("Success")
    private boolean success;

    @JsonProperty("Message")
    private String message;

    public static final String OK = "OK";

    /**
     * System property key for system default language
     */
    private static final String OCP_SYSTEM_DEFAULT_LANGUAGE = "ocp.system.default.language";

    /**
     * Generic method to set success response
     *
     * @param requestId The request ID
     * @param <T>       The specific response type
     * @return The response object with success status
     */
    @SuppressWarnings("unchecked")
    public <T extends KmsBaseInfo> T ok(String requestId) {
        this.setCode(OK);
        this.setSuccess(true);
        this.setRequestId(requestId);
        // Returns this same instance; T is inferred at the call site, so a mismatched target type
        // throws ClassCastException there.
        return (T) this;
    }

    /**
     * Generic method to set error response
     *
     * @param errorCode The error code
     * @param requestId The request ID
     * @param <T>       The specific response type
     * @return The response object with error status
     */
    @SuppressWarnings("unchecked")
    public <T extends KmsBaseInfo> T error(ErrorCodes errorCode, String requestId) {
        this.setCode(errorCode.getCode());

        try {
            // Try to get localized message from I18n service using system default language
            I18nService i18nService = BeanUtils.getBean(I18nService.class);
            Locale systemLocale = getSystemDefaultLocale();
            // The request ID is the only argument handed to the localized message.
            String localizedMessage = i18nService.getLocalizedMessage(errorCode, new Object[] {requestId}, systemLocale);
            this.setMessage(localizedMessage);
        } catch (Exception e) {
            // Fallback to error code key if localization fails
            log.warn("Failed to get localized message for error code '{}', using error code key as fallback",
                    errorCode.getCode(), e);
            // Any failure, including a missing bean, lands here, so a message is always set.
            this.setMessage(errorCode.getKey());
        }

        this.setRequestId(requestId);
        return (T) this;
    }

    /**
     * Get the system default locale by reading the system property
     *
     * @return Locale based on system default language setting
     */
    private Locale getSystemDefaultLocale() {
        try {
            PropertyService propertyService = BeanUtils.getBean(PropertyService.class);
            String systemLanguage = propertyService.getProperty(OCP_SYSTEM_DEFAULT_LANGUAGE);

            // The trim applies only to this blank check; the raw value is matched below, so "
            // en_US" maps to Simplified Chinese.
            if (systemLanguage != null && !systemLanguage.trim().isEmpty()) {
                return mapLanguageToLocale(systemLanguage);
            }
        } catch (Exception e) {
            log.warn("Failed to get system default language from property '{}', "
                    + "using Locale.US as fallback", OCP_SYSTEM_DEFAULT_LANGUAGE, e);
        }

        // Fallback to US English if the property is blank or cannot be read
        return Locale.US;
    }

    /**
     * Map system default language setting to Locale
     *
     * @param language The language setting from system property
     * @return Corresponding Locale
     */
    private Locale mapLanguageToLocale(String language) {
        // Exact, case-sensitive match: "en_us" also falls through to the default.
        switch (language) {
            case "en_US":
                return Locale.US;
            case "zh_TW":
                return Locale.TRADITIONAL_CHINESE;
            default:
                // For any other language setting, fallback to Simplified Chinese
                return Locale.SIMPLIFIED_CHINESE;
        }
    }
}
