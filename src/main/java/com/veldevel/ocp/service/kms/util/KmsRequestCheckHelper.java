/*
 * Reads a caller-supplied request id from an HTTP request and normalizes it, or creates a new one.
 * extractSpecialParam chooses where to look by HTTP method. GET and POST are read from servlet
 * parameters through extractRequestQueryParams, with a case-insensitive key lookup. Other methods
 * read the raw body through extractRequestBody and parse it as JSON.
 * validateAndGenerateKmsRequestId sits on top of that lookup, and none of the static methods keep
 * state.
 */
package com.veldevel.ocp.service.kms.util;

import com.alibaba.fastjson.JSON;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMethod;

@Slf4j
public class KmsRequestCheckHelper {

    /**
     * Only a 36-character value made of hex digits and hyphens is kept, and it is upper-cased. The
     * pattern checks length and character set, not where the hyphens sit. A null, blank or
     * non-matching value is replaced by a random UUID, which is also upper-cased so both paths
     * return the same case.
     */
    public static String validateAndGenerateKmsRequestId(HttpServletRequest request) {
        String requestId = extractSpecialParam(request, "requestId");
        if (!StringUtils.isBlank(requestId) && requestId.matches("[a-fA-F0-9\\-]{36}")) {
            return requestId.toUpperCase();
        }
        String generateRequestId = UUID.randomUUID().toString().toUpperCase();
        log.info("kms request id: {} is illegal, generate new id: {}", requestId, generateRequestId);
        return generateRequestId;
    }

    public static String extractSpecialParam(HttpServletRequest request, String paramKey) {
        // valueOf throws IllegalArgumentException for a method name outside the enum. This line
        // sits outside the try, so that exception reaches the caller.
        RequestMethod requestMethod = RequestMethod.valueOf(request.getMethod());
        if (RequestMethod.GET.equals(requestMethod) || RequestMethod.POST.equals(requestMethod)) {
            Map<String, String> queryParams = extractRequestQueryParams(request);
            // The case-insensitive TreeMap lets "requestId", "REQUESTID" and "requestid" all
            // match. If two parameters differ only by case, putAll keeps whichever one the HashMap
            // yields last.
            Map<String, String> caseInsensitiveQueryParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            caseInsensitiveQueryParams.putAll(queryParams);
            return caseInsensitiveQueryParams.get(paramKey);
        }

        // other methods carry the parameter in a JSON body
        try {
            // For a body {"requestId":"x"} the result is "x". A missing key gives null, and a null
            // or empty body returns null without any parsing.
            String paramValue = null;
            String rawRequestBody = extractRequestBody(request);
            if (StringUtils.isNotEmpty(rawRequestBody)) {
                // A body that is not a JSON object makes parseObject throw; the catch below turns
                // that into null.
                paramValue = JSON.parseObject(rawRequestBody).getString(paramKey);
            }
            return paramValue;
        } catch (IOException | RuntimeException e) {
            log.error("extract kms special param failed: {}, param key: {}", request, paramKey, e);
            return null;
        }
    }

    /**
     * getParameter returns only the first value of a multi-valued parameter, so later values are
     * dropped.
     */
    public static Map<String, String> extractRequestQueryParams(HttpServletRequest request) {
        Map<String, String> queryParams = new HashMap<>();
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramKey = parameterNames.nextElement();
            String paramValue = request.getParameter(paramKey);
            queryParams.put(paramKey, paramValue);
        }
        return queryParams;
    }

    /**
     * The whole input stream is consumed and decoded as UTF-8.
     */
    public static String extractRequestBody(HttpServletRequest request) throws IOException {
        if (request.getInputStream() == null) {
            return null;
        }
        return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
    }

}
