/*
 * Holds a role's global privileges and its per-object privileges as lists; the nested types pair
 * an object name with its privilege types.
 */
package com.veldevel.ocp.obsdk.accessor.user.model;

import com.veldevel.ocp.obsdk.enums.GlobalPrivilege;
import com.veldevel.ocp.obsdk.enums.ObjectPrivilegeType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A role with the privileges granted to it.
 */
@Data
public class ObRole {

    /**
     * The lists start empty rather than null, so a new role can be iterated or added to without a
     * null check.
     */
    private List<GlobalPrivilege> globalPrivileges = new ArrayList<>();
    private List<ObjectPrivilege> objectPrivileges = new ArrayList<>();

    /**
     * Privileges on one object.
     */
    @Data
    public static class ObjectPrivilege {

        private DbObject object;
        private List<ObjectPrivilegeType> privileges = new ArrayList<>();
    }

    @Data
    public static class DbObject {

        private String objectName;
    }
}
