package com.veldevel.ocp.service.kms.plugin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * KMS Provider 插件元数据。
 * <p>对应插件 JAR 内部 {@code META-INF/kms-provider.json} 文件，用于：
 * <ul>
 *   <li>校验插件 JAR 是否合法（必须包含此文件）</li>
 *   <li>声明插件的 providerType</li>
 *   <li>提供 displayName 及各字段定义</li>
 * </ul>
 *
 * <p>扫描 JAR 时：
 * <ul>
 *   <li>缺少此文件 → 跳过该 JAR</li>
 *   <li>文件存在但无法解析 → 跳过该 JAR</li>
 *   <li>providerType 缺失 → 跳过该 JAR</li>
 * </ul>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KmsProviderMeta {

    /** 提供商类型标识 */
    @JsonProperty("providerType")
    private String providerType;

    /** 提供商展示名称 */
    @JsonProperty("displayName")
    private String displayName;

    /** 所有字段定义列表 */
    @JsonProperty("fields")
    private List<KmsFieldDef> fields;

}
