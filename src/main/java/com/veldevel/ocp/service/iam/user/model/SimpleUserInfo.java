/*
 * Pairs a user's id with its username for compact references to a user.
 */
package com.veldevel.ocp.service.iam.user.model;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleUserInfo {

    private Long id;
    private String username;

    /**
     * Copies only the id and username from the entity.
     */
    public static SimpleUserInfo fromUser(UserEntity entity) {
        return new SimpleUserInfo(entity.getId(), entity.getUsername());
    }
}
