/*
 * Names the kinds of subject a rate limit can be keyed on and resolves them from their string
 * form. Unknown text gets a warning and the core IllegalArgumentException with the object-type
 * error code.
 */
package com.veldevel.ocp.service.iam.ratelimit.enums;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum RateLimitObjectType {
    USER("USER"),
    CLIENT_IP("CLIENT_IP"),
    HOST_ID("HOST_ID");

    @Getter
    private final String name;

    RateLimitObjectType(String name) {
        this.name = name;
    }

    public static RateLimitObjectType of(String name) {
        for (RateLimitObjectType object : values()) {
            // The match is case-sensitive and calls equals on the constant's name, so a null
            // argument matches nothing and ends in the exception.
            if (object.name.equals(name)) {
                return object;
            }
        }
        log.warn("unsupported object type:{}", name);
        throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_OBJECT_TYPE_UNSUPPORTED, new Object[] {name});
    }
}
