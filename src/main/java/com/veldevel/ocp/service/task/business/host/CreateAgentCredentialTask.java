/*
 * Creates a new credential the host agent uses for HTTP digest authentication and stores its id in
 * the context so rollback can delete it. The username comes from PropertyManager, while the
 * password is generated at random on each run, so a rerun yields a different password. The
 * credential is written through createOrReplaceCredential.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.auth.http.HttpAuthType;
import com.veldevel.ocp.common.util.PasswordUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CreateAgentCredentialTask implements Subtask {

    private static final String TASK_NAME = "Create random agent credential";

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        CredentialService credentialService = BeanUtils.getBean(CredentialService.class);
        PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
        String username = propertyManager.getAgentAuthUsername();
        String password = PasswordUtils.generateRandomCommonPassword();
        CreateCredentialParam request = new CreateCredentialParam();
        // A random UUID is used as the credential name, so each run gets a distinct name.
        request.setName(UUID.randomUUID().toString());
        request.setDescription("agent auth credential");
        request.setTargetType(AccessTargetType.AGENT);
        // The credential is bound to this host id and marked as DIGEST auth type.
        request.setAgentCredentialProperty(
                AgentCredentialProperty.builder().username(username).password(password).hostId(hostId)
                        .authType(HttpAuthType.DIGEST.toString()).build());
        request.setValidate(false);
        // createOrReplaceCredential returns the stored credential, and its id is the value the
        // context keeps.
        Credential credential = credentialService.createOrReplaceCredential(request);
        // The new credential id goes into the context, where rollback reads it.
        log.info("create agent credential success, credential id:{}", credential.getId());
        ctx.put(ContextKey.OCP_AGENT_CREDENTIAL_ID, credential.getId());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String credentialIdStr = ctx.get(ContextKey.OCP_AGENT_CREDENTIAL_ID);
        // An empty or missing value means no credential id was recorded, so there is nothing to
        // delete and rollback just returns.
        if (StringUtils.isNotEmpty(credentialIdStr)) {
            // The stored value is read back as a string and must parse as a long; for example "42"
            // becomes 42L before deletion.
            Long credentialId = Long.parseLong(credentialIdStr);
            CredentialService credentialService = Beans.credentialService();
            credentialService.deleteCredential(credentialId);
        }
        return ctx;

    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getName() {
        return TASK_NAME;
    }
}
