/*
 * Appends one entry to the password history when a user's password changes. The entry holds the
 * username, the hash the user had before the change, and the current time.
 */
package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.metadb.repo.iam.PasswordChangeHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.iam.PasswordChangeHistoryRepository;

import java.time.OffsetDateTime;

import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;

@Service
@AllArgsConstructor
public class PasswordChangeService {

    private final PasswordChangeHistoryRepository passwordChangeHistoryRepository;

    /**
     * Keeps the password hash a user had before a change, in the password history.
     */
    public void savePasswordChange(String username, String oldEncodedPassword) {
        PasswordChangeHistoryEntity entity = new PasswordChangeHistoryEntity();
        entity.setUsername(username);
        entity.setPassword(oldEncodedPassword);
        // The time of the change is taken when the entry is built, not when the password itself
        // was updated.
        entity.setChangeTime(OffsetDateTime.now());
        passwordChangeHistoryRepository.save(entity);
    }
}
