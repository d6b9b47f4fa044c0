/*
 * Outcome of one node's update; errMsg is set only for FAILED.
 */
package com.veldevel.ocp.service.odpclient.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UpdateProxyroPasswdResult {
    private UpdateResult result;
    private String errMsg;
}
