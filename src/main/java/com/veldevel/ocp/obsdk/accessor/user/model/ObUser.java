/*
 * Carries one field, the user name, with accessors and constructors generated by Lombok.
 */
package com.veldevel.ocp.obsdk.accessor.user.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObUser {

    private String userName;
}
