/*
 * Drives CredentialDaoManager for OB and HOST credentials directly against the metadb. Secrets are
 * written with SecretConvertor under the key decrypted from the ocp.credential.encrypt.secret_key
 * property, and they are read back with the same key. The test saves an OB credential and checks
 * duplicate detection, search and a partial update. It then saves and updates an SSH credential
 * with host accesses. Finally it re-encrypts one entity under a different key and deletes both
 * rows.
 */
package com.veldevel.ocp.service.credential.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.SecretConvertor;

@SpringBootTest
class CredentialDaoManagerTest {

    @Autowired
    private CredentialRepository credentialRepository;

    @Autowired
    private PropertyService propertyService;

    @Test
    void storesFindDuplicatesSearchUpdateAndReencrypt() {
        // The property is stored encrypted. Decrypting it gives the key used for every secret in
        // this test.
        String key = Encryptors.caesarBase64().decrypt(propertyService.getProperty("ocp.credential.encrypt.secret_key"));
        String cluster = "dao" + System.nanoTime();
        CredentialDaoManager ob = CredentialDaoManager.getDaoManager(AccessTargetType.OB);
        CredentialEntity saved = ob.saveCredential(obEntity(cluster, "pw", key));

        // A second entity with the same cluster, tenant and user but a different password is found
        // as existing, so the duplicate check ignores the password.
        assertTrue(ob.getCredentialIfExists(obEntity(cluster, "other", key)).isPresent());
        // search forces the resource type OB. Matching the tenant gives 1, an unknown username
        // gives 0, and the cluster as keyword gives 1.
        assertEquals(1, search(ob, SearchCondition.builder().clusterName(cluster).tenantName("sys").build()));
        assertEquals(0, search(ob, SearchCondition.builder().clusterName(cluster).username("nobody").build()));
        assertEquals(1, search(ob, SearchCondition.builder().keyword(cluster).build()));
        // The update carries only a description and a secret that holds just a password.
        // Afterwards the cluster name is still in the secret, so updateCredential merges the
        // secret fields rather than replacing the whole secret.
        CredentialEntity update = new CredentialEntity();
        update.setDescription("new");
        update.setSecret(SecretConvertor.toPersistString(ObJdbcSecret.builder().password("pw2").build(), key));
        ob.updateCredential(saved.getId(), update);
        CredentialEntity updated = credentialRepository.findById(saved.getId()).orElseThrow();
        assertEquals("new", updated.getDescription());
        assertEquals(cluster, SecretConvertor.toObJdbcSecret(updated.getSecret(), key).getClusterName());
        assertEquals("pw2", SecretConvertor.toObJdbcSecret(updated.getSecret(), key).getPassword());

        CredentialDaoManager ssh = CredentialDaoManager.getDaoManager(AccessTargetType.HOST);
        CredentialEntity host = ssh.saveCredential(sshEntity(cluster, "ssh-pw", key, 1L, 2L));
        // A null name and a null passphrase leave the stored passphrase in place. The access list
        // is replaced, so hosts 1 and 2 become hosts 2 and 3.
        ssh.updateCredential(host.getId(), sshEntity(null, null, key, 2L, 3L));
        CredentialEntity hostUpdated = credentialRepository.findById(host.getId()).orElseThrow();
        assertEquals("ssh-pw", SecretConvertor.toSshSecret(hostUpdated.getSecret(), key).getPassphrase());
        assertEquals(List.of(2L, 3L), hostUpdated.getAccesses().stream().map(CredentialAccessEntity::getTargetId)
                .sorted().toList());

        // Re-encrypts the entity's secret from the configured key to another-key. After that,
        // reading it with another-key gives pw2.
        ob.recalculateCredential(updated, key, "another-key");
        assertEquals("pw2", SecretConvertor.toObJdbcSecret(
                credentialRepository.findById(saved.getId()).orElseThrow().getSecret(), "another-key").getPassword());
        // the rest of the metadb stays under the configured key
        credentialRepository.deleteAllById(List.of(saved.getId(), host.getId()));
    }

    /**
     * Sets the resource type on the condition in place and returns the unpaged total count.
     */
    private static long search(CredentialDaoManager dao, SearchCondition condition) {
        condition.setResourceType(AccessTargetType.OB);
        return dao.listCredentialsPagination(condition, Pageable.unpaged()).getTotalElements();
    }

    private static CredentialEntity obEntity(String cluster, String password, String key) {
        CredentialEntity entity = new CredentialEntity();
        entity.setName(cluster);
        entity.setAccessTarget(AccessTargetType.OB);
        entity.setSecret(SecretConvertor.toPersistString(ObJdbcSecret.builder().clusterName(cluster)
                .tenantName("sys").username("root").password(password).build(), key));
        return entity;
    }

    /**
     * Each varargs host id becomes one access row, with only its target id set.
     */
    private static CredentialEntity sshEntity(String name, String passphrase, String key, Long... hostIds) {
        CredentialEntity entity = new CredentialEntity();
        entity.setName(name);
        entity.setAccessTarget(AccessTargetType.HOST);
        entity.setSecret(SecretConvertor.toPersistString(SshSecret.builder().username("admin").type(SshType.PASSWORD)
                .passphrase(passphrase).build(), key));
        List<CredentialAccessEntity> accesses = new ArrayList<>();
        for (Long hostId : hostIds) {
            accesses.add(CredentialAccessEntity.builder().targetId(hostId).build());
        }
        entity.setAccesses(accesses);
        return entity;
    }
}
