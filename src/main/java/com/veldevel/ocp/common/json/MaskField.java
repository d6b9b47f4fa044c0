package com.veldevel.ocp.common.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is a secret. {@link JsonUtils#toJsonString(Object)} writes it as
 * "******"; {@link JsonUtils#unsafeToJson(Object)} writes it as it is.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MaskField {
}
