package com.veldevel.ocp.selfcure.contingency;

import lombok.Data;

/**
 * A contingency plan for an event: whether it is on and which targets it covers.
 */
@Data
public class ContingencyConfig {

    private boolean enabled;
    private TargetMatcher targetMatcher;
}
