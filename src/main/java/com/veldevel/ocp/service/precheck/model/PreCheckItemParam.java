/*
 * Plain bean pairing a pre-check item's key with its display name; Lombok @Data generates its
 * accessors, equals and hashCode.
 */
package com.veldevel.ocp.service.precheck.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
public class PreCheckItemParam {

    @Schema(description = "预检查项唯一标识")
    private String itemKey;

    @Schema(description = "预检查项名称（根据 locale 决定展示语种）")
    private String itemName;

}
