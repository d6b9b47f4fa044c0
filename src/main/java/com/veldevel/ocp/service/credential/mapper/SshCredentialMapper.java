/*
 * Converts host SSH credentials between CredentialEntity and the Credential model and links them
 * to hosts. Entity paths feed SshCredentialProperty into attachSecret, which builds an SshSecret,
 * stores it via SecretConvertor under secretKey, and turns the request's host ids into access
 * entries. When the type is LOCAL_PRIVATE_KEY and no passphrase is given, attachSecret fills the
 * passphrase from a local private key file. mapToModel decodes the secret, then attachHostInfo
 * reads the access entries back and loads their hosts through HostRepository to attach id, inner
 * IP, VPC id and SSH port.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.credential.util.CredentialOperationUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SshCredentialMapper implements CredentialMapper {

    /**
     * Read only by attachHostInfo, to turn stored access target ids into host summaries.
     */
    @Resource
    private HostRepository hostRepository;
    @Resource
    private CredentialService credentialService;

    @Override
    public Credential mapToModel(CredentialEntity credentialEntity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(credentialEntity.getId());
        credential.setName(credentialEntity.getName());
        credential.setDescription(credentialEntity.getDescription());
        // The target type is fixed to HOST instead of being read from the entity.
        credential.setTargetType(AccessTargetType.HOST);
        // The secret must be set before attachHostInfo runs, because that method writes the host
        // list into credential.getSshSecret().
        credential.setSshSecret(SecretConvertor.toSshSecret(credentialEntity.getSecret(), secretKey));
        attachHostInfo(credential, credentialEntity);
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setName(param.getName());
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        // New credentials start with deleted set to false.
        credential.setDeleted(false);
        return attachSecret(credential, param.getSshCredentialProperty(), secretKey);
    }

    /**
     * Modify sets name and description but no id or target type. It always rebuilds the secret and
     * access list from the property, so the request must carry one.
     */
    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setName(param.getName());
        return attachSecret(credentialEntity, param.getSshCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        // The validation entity holds nothing but the secret and the access list.
        CredentialEntity credential = new CredentialEntity();
        return attachSecret(credential, param.getSshCredentialProperty(), secretKey);
    }

    private CredentialEntity attachSecret(CredentialEntity credential,
        SshCredentialProperty sshCredentialProperty, String secretKey) {
        SshSecret sshSecret = new SshSecret();
        sshSecret.setUsername(sshCredentialProperty.getUsername());
        String passphrase = sshCredentialProperty.getPassphrase();
        // Only LOCAL_PRIVATE_KEY reads the key path. For other types the path stays unset and the
        // passphrase is stored as given.
        if (SshType.LOCAL_PRIVATE_KEY.equals(sshCredentialProperty.getType())) {
            String localPrivateKeyPath = sshCredentialProperty.getLocalPrivateKeyPath();
            sshSecret.setLocalPrivateKeyPath(localPrivateKeyPath);
            // A null or empty passphrase is replaced by what
            // CredentialOperationUtils.loadHostPrivateKey returns for the path, and that value is
            // what gets stored. A non-empty passphrase is kept and the file is not read.
            passphrase = StringUtils.isEmpty(passphrase)
                    ? CredentialOperationUtils.loadHostPrivateKey(localPrivateKeyPath)
                    : passphrase;
        }
        sshSecret.setPassphrase(passphrase);
        sshSecret.setType(sshCredentialProperty.getType());
        credential.setSecret(SecretConvertor.toPersistString(sshSecret, secretKey));
        // Accesses default to a new empty list, so a credential with no host ids still gets a
        // non-null list.
        credential.setAccesses(new ArrayList<>());
        List<Long> hostIdList = sshCredentialProperty.getHostIdList();
        if (CollectionUtils.isNotEmpty(hostIdList)) {
            // Builds one access entry per host id, with only targetId set, in list order;
            // duplicate ids give duplicate entries. For example, hostIdList [3, 5] becomes two
            // entries targeting 3 and 5, and this list replaces the empty default.
            List<CredentialAccessEntity> accessEntities = hostIdList.stream()
                    .map(e -> CredentialAccessEntity.builder().targetId(e).build())
                    .collect(Collectors.toList());
            credential.setAccesses(accessEntities);
        }
        return credential;
    }

    private void attachHostInfo(Credential credential, CredentialEntity credentialEntity) {
        List<CredentialAccessEntity> accesses = credentialEntity.getAccesses();
        // Null or empty accesses yield an empty host list rather than null, so callers can iterate
        // hosts without a check.
        if (CollectionUtils.isEmpty(accesses)) {
            credential.getSshSecret().setHosts(new ArrayList<>());
            return;
        }
        List<Long> hostIdList = accesses.stream()
                .map(CredentialAccessEntity::getTargetId)
                .collect(Collectors.toList());
        // All hosts come from one findAllById call, so the list's order and contents follow what
        // that call returns rather than hostIdList. Each host's VPC id is read through
        // getVpc().getId(), so every linked host needs a VPC.
        List<Host> hostList = hostRepository.findAllById(hostIdList).stream()
                .map(host -> Host.builder()
                        .id(host.getId())
                        .innerIpAddress(host.getInnerIpAddress())
                        .vpcId(host.getVpc().getId())
                        .sshPort(host.getSshPort())
                        .build())
                .collect(Collectors.toList());
        credential.getSshSecret().setHosts(hostList);
    }
}
