package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resource identifiers as text: the ones allowed (include) or the ones denied (not include).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdentifiersSet {

    private boolean include;
    private Set<String> ids;
}
