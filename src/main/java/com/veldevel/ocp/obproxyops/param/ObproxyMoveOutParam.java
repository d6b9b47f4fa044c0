package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/**
 * A request to move the database clusters linked to a proxy cluster out of it; the proxy cluster
 * is named by its id beside it.
 */
@Data
public class ObproxyMoveOutParam {
}
