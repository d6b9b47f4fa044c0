/*
 * Pairs a menu type string with the list of menu names to display for that type. Lombok supplies
 * the builder, both constructors and the accessors.
 */
package com.veldevel.ocp.service.iam.user.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(description = "菜单权限")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MenuPermission {

    @Schema(description = "菜单类型, 一级（全局）菜单为 GLOBAL 其他二级菜单参考下一章菜单配置项的模块栏冒号后的英文字段，如 CLUSTER, TENANT 等")
    private String type;

    @Schema(description = "需要配置展示的菜单列表")
    private List<String> menus;
}
