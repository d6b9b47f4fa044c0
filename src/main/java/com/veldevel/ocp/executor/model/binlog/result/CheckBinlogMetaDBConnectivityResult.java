package com.veldevel.ocp.executor.model.binlog.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the login worked; if not, the kind of failure and its message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckBinlogMetaDBConnectivityResult {

    private Boolean connectable;

    private ErrorType errorType;

    private String message;

    public enum ErrorType {
        NETWORK,
        TIMEOUT,
        DB_AUTH,
        DB_CONN,
        DB_SERVICE_NO_RESPONSE,
    }
}
