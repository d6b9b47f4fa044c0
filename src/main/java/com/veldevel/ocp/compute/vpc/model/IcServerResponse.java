package com.veldevel.ocp.compute.vpc.model;

import lombok.Data;

/**
 * Reply body of the ic server web API.
 */
@Data
public class IcServerResponse<T> {

    private boolean success;

    private T data;
}
