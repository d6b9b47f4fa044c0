/*
 * Plain data type for one rate-limit resource: a name, a display title with its lookup key, and
 * the URL patterns it covers. Lombok generates accessors, equality and both constructors.
 */
package com.veldevel.ocp.service.iam.ratelimit.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonProperty.Access;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "流控资源类型")
public class RateLimitResource {

    private String name;

    @Schema(description = "前端checkbox显示的内容，controller返回时会做国际化处理")
    private String title;

    @Schema(description = "国家化title的key")
    @JsonProperty(access = Access.WRITE_ONLY)
    private String titleKey;

    private List<String> urlPatterns;
}
