/*
 * Creates a HOST credential named cmdb_host_credential from the local SSH private key for admin
 * users who lack one, as a Runnable. run first finds the ADMIN users that do not yet own such a
 * credential. It builds one credential request from the key file under the user home and submits
 * it through createOrReplaceCredential once per such user. CreateHostRunner later looks this
 * credential up by the same name. Exceptions, including a key file that cannot be read, are logged
 * and not rethrown.
 */
package com.veldevel.ocp.service.cmdb.runner;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_UNEXPECTED;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.task.util.Beans;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

@Deprecated(forRemoval = true)
@Slf4j
public class LoadPrivateKeyRunner implements Runnable {

    /**
     * Role name passed to findUserIdByRole.
     */
    private static final String ADMIN_ROLE = "ADMIN";
    private final CmdbConfig cmdbConfig;

    public LoadPrivateKeyRunner(CmdbConfig cmdbConfig) {
        this.cmdbConfig = cmdbConfig;
    }

    @Override
    public void run() {
        log.info("[CMDB]:begin to load local private key to admin user");
        try {
            String sshUser = cmdbConfig.getSshUser();
            final CredentialService credentialService = Beans.credentialService();
            List<Long> userIds = getUserIdsWithoutCredentials();
            // When no admin lacks the credential, the key file is not read and nothing is created.
            if (CollectionUtils.isNotEmpty(userIds)) {
                log.info("[CMDB]:begin load local private key to user :{}", userIds);
                CreateCredentialParam request = buildCreateCredentialRequest(sshUser);
                // The same request object is submitted once per listed user; the user id is not
                // part of the request.
                userIds.forEach(adminId -> credentialService.createOrReplaceCredential(request));
                log.info("[CMDB]:success to load local private key to user :{}", userIds);
            }
        } catch (Exception ex) {
            log.error("[CMDB]:Failed to load private key to admin user, errMsg:{}, cause:{}",
                    ex.getMessage(), ex.getCause());
        }
    }

    private CreateCredentialParam buildCreateCredentialRequest(String sshUser) {
        // The key path is the running JVM's user.home followed by /.ssh/id_rsa.
        String userHome = System.getProperty("user.home");
        String keyPath = userHome + "/.ssh/id_rsa";
        try {
            // The contents are trimmed below, which drops surrounding whitespace such as a
            // trailing newline.
            String privateKey = FileUtils.readFileToString(new File(keyPath), StandardCharsets.UTF_8);
            CreateCredentialParam request = new CreateCredentialParam();
            request.setTargetType(AccessTargetType.HOST);
            request.setName("cmdb_host_credential");
            request.setValidate(false);
            request.setDescription("sync private key from local ocp");
            request.setSshCredentialProperty(SshCredentialProperty.builder()
                    .type(SshType.PRIVATE_KEY)
                    .passphrase(privateKey.trim())
                    .username(sshUser)
                    .build());
            return request;
        } catch (Exception ex) {
            log.warn("[CMDB]:Failed to build create credential request, errMsg:{}, cause:{}",
                    ex.getMessage(), ex.getCause());
            // Read or build failures become an UnexpectedException with the original message and
            // cause, which run then logs.
            throw new UnexpectedException(COMMON_UNEXPECTED, ex.getMessage(), ex.getCause());
        }
    }


    private List<Long> getUserIdsWithoutCredentials() {
        final UserService userService = BeanUtils.getBean(UserService.class);
        final CredentialService credentialService = Beans.credentialService();
        final List<Long> adminIds = userService.findUserIdByRole(ADMIN_ROLE);
        final List<Credential> credentials = credentialService.listCredentials(AccessTargetType.HOST);
        // These are the admin ids that already own a HOST credential with this name; for example,
        // admins [1,2,3] with one owned by 2 leave [1,3].
        Set<Long> userWithCre = credentials.stream()
                .filter(cre -> "cmdb_host_credential".equals(cre.getName()))
                .filter(cre -> adminIds.contains(cre.getUserId()))
                .map(Credential::getUserId)
                .collect(Collectors.toSet());
        // Removes the owners from the list returned by findUserIdByRole and returns that same
        // list.
        adminIds.removeAll(userWithCre);
        return adminIds;
    }
}
