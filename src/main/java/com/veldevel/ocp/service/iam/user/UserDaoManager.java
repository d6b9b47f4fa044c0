/*
 * Reads users from the user repository for lookups that need only their names.
 */
package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;

@Component
@AllArgsConstructor
public class UserDaoManager {

    private final UserRepository userRepository;

    /**
     * Usernames by user id, for the ids that exist.
     */
    public Map<Long, String> getUsernames(Collection<Long> userIds) {
        // Ids with no user are simply absent from the map; an empty collection gives an empty map.
        return userRepository.findAllById(userIds).stream()
                .collect(Collectors.toMap(UserEntity::getId, UserEntity::getUsername));
    }
}
