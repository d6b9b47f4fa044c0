/*
 * Checks a stored credential against the hosts it grants access to. Each access record's target id
 * is looked up as a host and turned into an address pair of inner IP, SSH port and VPC id. The
 * configured secret key is decrypted and used to turn the stored secret into an SshSecret. The
 * pairs and the secret go to ConnectionValidationUtils together with the credentialExecutor pool.
 * The per-host details it returns are wrapped in a HOST-typed ValidationResult.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty.AddressPair;
import com.veldevel.ocp.service.credential.util.ConnectionValidationUtils;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class SshCredentialValidator implements CredentialValidator {

    @Resource
    private HostDaoManager hostDaoManager;
    @Resource
    private PropertyService propertyService;
    /**
     * The pool named credentialExecutor is not used directly here; it is only passed on to
     * ConnectionValidationUtils.validateSshConnect.
     */
    @Autowired
    @Qualifier("credentialExecutor")
    private ThreadPoolTaskExecutor credentialExecutor;

    @Override
    public ValidationResult validate(CredentialEntity credential) {

        List<CredentialAccessEntity> accesses = credential.getAccesses();
        // A credential with no access records returns an empty HOST result straight away, so no
        // host lookup, property read, key decryption or connection attempt happens.
        if (CollectionUtils.isEmpty(accesses)) {
            return ValidationResult.emptyResult(AccessTargetType.HOST);
        }

        // Duplicate target ids are kept, so a host listed twice yields two address pairs.
        List<Long> hostIdList = accesses.stream().map(CredentialAccessEntity::getTargetId)
                .collect(Collectors.toList());

        log.info("Validating credential {} to connect hosts:{}", credential.safeGetSecret(), hostIdList);

        List<AddressPair> addressPairs = listHostAddresses(hostIdList);

        // The key is stored encrypted under this property and is decrypted first, because
        // SecretConvertor.toSshSecret takes the decrypted key to read the credential's secret.
        String encryptedText = propertyService.nullSafeGetProperty(
                "ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        SshSecret sshSecret = SecretConvertor.toSshSecret(credential.getSecret(), secretKey);
        List<ValidationDetail> validationDetails = ConnectionValidationUtils.validateSshConnect(
                credentialExecutor, addressPairs, sshSecret);
        log.info("Success to validate credential, result details: {}", validationDetails);

        return new ValidationResult(AccessTargetType.HOST, validationDetails);
    }

    /**
     * Returns one address pair per host id, in the same order as the input list.
     */
    private List<AddressPair> listHostAddresses(List<Long> hostIdList) {
        List<HostEntity> hosts = hostIdList.stream().map(hostDaoManager::findHostEntity)
                .collect(Collectors.toList());

        return hosts.stream()
                .map(host -> new AddressPair(host.getInnerIpAddress(), host.getSshPort(),
                        host.getVpc().getId()))
                .collect(Collectors.toList());
    }

}
