/*
 * Request body for checking SSH access to one to ten host address and port pairs under one
 * username and set of key settings. The Bean Validation annotations enforce the list size and the
 * non-null fields once a caller triggers validation. validate() separately checks every pair's
 * port and fails with COMMON_ILLEGAL_ARGUMENT on the first one that is null.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Data
@NoArgsConstructor
public class BatchSshValidateProperty {

    /**
     * A null or empty list fails NotEmpty, and eleven or more pairs fail Size.
     */
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    @Size(min = 1, max = 10, message = "{error.common.size.not.valid}")
    private List<AddressPair> addressPairs;

    private SshType type;

    @NotNull(message = "{error.common.field.value.not.null}")
    private String username;

    @MaskField
    private String passphrase;

    private boolean changePassphrase;

    private Long credentialId;

    private String localPrivateKeyPath;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AddressPair {
        @NotNull(message = "{error.common.field.value.not.null}")
        String hostAddress;
        @NotNull(message = "{error.common.field.value.not.null}")
        Integer sshPort;
        /**
         * A builder that omits vpcId gets the system VPC id instead of null.
         */
        @Builder.Default
        Long vpcId = OcpConstant.SYSTEM_VPC_ID;
    }

    public void validate() {

        // A null or empty list is skipped here and is left to the NotEmpty constraint.
        if (CollectionUtils.isNotEmpty(addressPairs)) {
            for (AddressPair pair : addressPairs) {
                // Stops at the first pair without a port, so for ports [22, null] the second pair
                // raises the error.
                ExceptionUtils.require(pair.getSshPort() != null,
                        ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                        "sshPort=null");
            }
        }

    }

}
