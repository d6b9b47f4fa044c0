/*
 * Marks a method whose named parameter holds a cluster id; value and clusterIdParameter are
 * aliases for that parameter name.
 */
package com.veldevel.ocp.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpsRestrict {

    /**
     * cluster id parameter name
     */
    @AliasFor("clusterIdParameter")
    String value() default "";

    @AliasFor("value")
    String clusterIdParameter() default "";

}
