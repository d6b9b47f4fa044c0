/*
 * Acts on all access keys of one user. It can disable them, or re-encrypt their secrets when the
 * user's password hash changes, and saves the keys back in one saveAll.
 */
package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.metadb.repo.iam.UserAccessKeyEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserAccessKeyRepository;
import com.veldevel.ocp.core.util.CryptoUtils;

import java.util.List;

import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;

@Service
@AllArgsConstructor
public class UserAccessKeyService {

    private final UserAccessKeyRepository userAccessKeyRepository;

    /**
     * Only flags the keys as disabled; the keys and their secrets are kept.
     */
    public void disabledUserAllAccessKey(long userId) {
        List<UserAccessKeyEntity> keys = userAccessKeyRepository.findByUserId(userId);
        keys.forEach(key -> key.setEnabled(false));
        userAccessKeyRepository.saveAll(keys);
    }

    /**
     * The secrets are encrypted with the user's password hash: after a password change they are
     * encrypted again with the new hash.
     */
    public void recalculateForUser(long userId, String oldEncodedPassword, String newEncodedPassword) {
        List<UserAccessKeyEntity> keys = userAccessKeyRepository.findByUserId(userId);
        // Each secret is decrypted with the old hash and encrypted again with the new one. So this
        // must run with the hash the keys were last encrypted under, before that hash is lost.
        keys.forEach(key -> key.setEncryptedSecret(CryptoUtils.encryptToString(
                CryptoUtils.decryptToString(key.getEncryptedSecret(), oldEncodedPassword), newEncodedPassword)));
        userAccessKeyRepository.saveAll(keys);
    }
}
