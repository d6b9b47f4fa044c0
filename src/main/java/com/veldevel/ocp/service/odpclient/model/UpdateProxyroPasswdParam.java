/*
 * Request naming the clusters and the old and new proxyro passwords, sent to peer OCP nodes as
 * JSON.
 */
package com.veldevel.ocp.service.odpclient.model;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UpdateProxyroPasswdParam {
    @NotEmpty
    private List<String> clusterNameList;
    private String oldPassword;
    @NotEmpty
    private String newPassword;
}
