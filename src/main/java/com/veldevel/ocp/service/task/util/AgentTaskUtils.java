/*
 * Creates SSH executors for hosts. When built from a task context, the credential comes from an
 * explicit credential id in the context, or else from a lookup by host id. If neither yields one
 * and the context allows the host key, the executor uses root with the private key read from the
 * running user's home directory. Otherwise an error with the host's credential error code is
 * raised.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostCredentialManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.service.credential.CredentialService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public class AgentTaskUtils {

    /**
     * Uses the given credential directly, with no host-key fallback.
     */
    public static SshExecutor createSshExecutor(Long hostId, Long credentialId) {
        Credential credential = Beans.credentialService().getCredential(credentialId);
        return Beans.remoteExecutorFactory().createSshExecutor(hostId, credential.getSshSecret());
    }

    public static SshExecutor createSshExecutor(Context context) {
        log.info("Create ssh executor from task context");
        Long hostId = ContextUtils.getHostId(context);
        String credentialIdStr = ContextUtils.getContextValue(context, ContextKey.HOST_CREDENTIAL_ID);
        String useHostKeyStr = ContextUtils.getContextValue(context, ContextKey.USE_HOST_KEY);
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
        // value disables the host-key fallback.
        Boolean isUseHostKey = Optional.ofNullable(useHostKeyStr).map(Boolean::valueOf).orElse(false);
        HostCredentialManager hostCredentialManager = Beans.hostCredentialManager();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        Optional<Credential> credentialOpt;
        if (StringUtils.isNotEmpty(credentialIdStr)) {
            log.info("CredentialId in context, use specific credential");
            CredentialService credentialService = Beans.credentialService();
            // A non-numeric id makes Long.parseLong throw NumberFormatException.
            credentialOpt = Optional.of(credentialService.getCredential(Long.parseLong(credentialIdStr)));
        } else {
            log.info("Get credential from vault.");
            credentialOpt = hostCredentialManager.getCredentialByHostId(hostId);
        }
        if (credentialOpt.isPresent()) {
            return remoteExecutorFactory.createSshExecutor(hostId, credentialOpt.get().getSshSecret());
        } else {
            // With no credential found, this fails with the host id unless USE_HOST_KEY was true,
            // in which case control falls through to the host-key secret below.
            ExceptionUtils.require(isUseHostKey,
                    ErrorCodes.COMPUTE_HOST_GET_CREDENTIAL_FAILED, hostId);
            log.warn("Credential not found in vault, use host key is allowed, find private key from local");
        }

        SshSecret secret = buildHostKeySshSecret();
        return remoteExecutorFactory.createSshExecutor(hostId, secret);
    }

    /**
     * The private key text is placed in the passphrase field of a PRIVATE_KEY secret for user
     * root.
     */
    public static SshSecret buildHostKeySshSecret() {
        return SshSecret.builder()
                .username("root")
                .passphrase(loadHostPrivateKey())
                .type(SshType.PRIVATE_KEY)
                .build();
    }

    private static String loadHostPrivateKey() {
        // The path is <user.home>/.ssh/id_rsa of the JVM process, read as UTF-8.
        String homeDir = System.getProperty("user.home");
        String privateKeyPath = homeDir + "/.ssh/id_rsa";
        try {
            return FileUtils.readFileToString(new File(privateKeyPath), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure, such as a missing or unreadable file, becomes a NotFoundException
            // carrying the path and the cause's text.
            ExceptionUtils.throwException(NotFoundException.class,
                    ErrorCodes.IAM_CREDENTIAL_NOT_FOUND, privateKeyPath, e.toString());
        }
        return null;
    }
}
