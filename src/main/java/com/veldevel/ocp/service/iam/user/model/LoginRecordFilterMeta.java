/*
 * Holds a set of usernames with Lombok-generated getter and setter.
 */
package com.veldevel.ocp.service.iam.user.model;

import java.util.Set;

import lombok.Data;

@Data
public class LoginRecordFilterMeta {

    private Set<String> usernames;

}
