/*
 * Describes one KMS provider: its type key, display name, integration style and the field
 * definitions it takes, built through Lombok's builder.
 */
package com.veldevel.ocp.service.kms.model;

import com.veldevel.ocp.service.kms.enums.KmsIntegrationType;
import com.veldevel.ocp.service.kms.plugin.KmsFieldDef;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class KmsProviderInfo {
    private String type;
    private String displayName;
    private KmsIntegrationType integrationType;
    private List<KmsFieldDef> fields;
}
