/*
 * Turns a credential validation item into a CreateCredentialParam and reads a private key file
 * from local disk. buildCreateRequestFromValidateItem picks which property to fill from the item's
 * target type, copies fields from the matching secret, and names the request through
 * resolveCredentialName. That naming step adds a timestamp suffix only for host credentials that
 * already exist.
 */
package com.veldevel.ocp.service.credential.util;

import com.google.common.collect.Lists;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.CredentialValidateItem;
import com.veldevel.ocp.core.model.credential.KeystoreSecret;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.KeystoreCredentialProperty;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.reflections.Reflections;

public class CredentialOperationUtils {

    /**
     * Upper bound on a resolved name's length, applied only when a timestamp suffix is added.
     */
    private static final Integer CREDENTIAL_NAME_MAX_LEN = 64;
    /**
     * Second-resolution pattern, so two renames of the same name within one second get the same
     * suffix.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");


    /**
     * Exactly one property is set on the request: HOST fills the SSH property, KEYSTORE the
     * keystore property, and every other target type, null included, falls through to the JDBC
     * property, so the matching secret must be present on the item.
     */
    public static CreateCredentialParam buildCreateRequestFromValidateItem(CredentialValidateItem validateItem) {
        CreateCredentialParam request = new CreateCredentialParam();
        AccessTargetType targetType = validateItem.getTargetType();
        request.setTargetType(validateItem.getTargetType());
        String credentialName = resolveCredentialName(validateItem);
        request.setName(credentialName);
        // skip check tenant again, after validate.
        request.setValidate(false);
        if (AccessTargetType.HOST.equals(targetType)) {
            SshSecret secret = validateItem.getSshSecret();
            // A null or empty host list leaves hostIdList as an empty list rather than null;
            // otherwise it holds each host's id in list order.
            List<Host> hosts = validateItem.getSshSecret().getHosts();
            List<Long> hostIdList = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(hosts)) {
                hostIdList = hosts.stream().map(Host::getId).collect(Collectors.toList());
            }
            SshCredentialProperty property = SshCredentialProperty.builder()
                    .username(secret.getUsername())
                    .passphrase(secret.getPassphrase())
                    .type(secret.getType())
                    .hostIdList(hostIdList)
                    .localPrivateKeyPath(secret.getLocalPrivateKeyPath())
                    .build();
            request.setSshCredentialProperty(property);
        } else if (AccessTargetType.KEYSTORE.equals(targetType)) {
            KeystoreSecret secret = validateItem.getKeystoreSecret();
            request.setKeystoreCredentialProperty(KeystoreCredentialProperty.builder()
                    .clusterName(secret.getClusterName())
                    .tenantName(secret.getTenantName())
                    .keystore(secret.getKeystore())
                    .password(secret.getPassword())
                    .clusterId(secret.getClusterId())
                    .tenantId(secret.getTenantId())
                    .build());
        } else {
            ObJdbcSecret secret = validateItem.getObJdbcSecret();
            request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                    .clusterName(secret.getClusterName())
                    .tenantName(secret.getTenantName())
                    .username(secret.getUsername())
                    .password(secret.getPassword())
                    .clusterId(secret.getClusterId())
                    .tenantId(secret.getTenantId())
                    .build());
        }
        return request;
    }

    /**
     * Renames only items that already exist and target HOST; all others keep the name they arrived
     * with.
     */
    private static String resolveCredentialName(CredentialValidateItem credential) {
        String name = credential.getName();
        if (credential.getExists() && AccessTargetType.HOST.equals(credential.getTargetType())) {
            // suffix is "_" plus a 14-character timestamp
            int length = name.length() + 15;
            // Taken from the system clock in the default zone, so the suffix reflects server-local
            // time.
            OffsetDateTime now = OffsetDateTime.now();
            String suffix = "_" + now.format(TIME_FORMATTER);
            if (length > CREDENTIAL_NAME_MAX_LEN) {
                name = name.substring(0, CREDENTIAL_NAME_MAX_LEN - 15) + suffix;
            } else {
                name = name + suffix;
            }
        }
        return name;
    }

    /**
     * Reads the whole file as UTF-8 text; on any failure it logs the exception and calls
     * ExceptionUtils.require with PROFILE_LOCAL_PRIVATE_KEY_READ_FAILED, the same code i18nMsg
     * uses for LOCAL_PRIVATE_KEY_FAILED, and null is returned if that call comes back.
     */
    public static String loadHostPrivateKey(String localPrivateKeyPath) {
        try {
            return FileUtils.readFileToString(new File(localPrivateKeyPath), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Reflections.log.error("Failed to read the local private key, ", e);
            ExceptionUtils.require(false, ErrorCodes.PROFILE_LOCAL_PRIVATE_KEY_READ_FAILED);
        }
        return null;
    }

}
