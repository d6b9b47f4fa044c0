/*
 * Implements ObjectOperator without any lookup. Listing a tenant's databases yields an immutable
 * empty list, and both the id and the name lookups yield an empty Optional whatever the arguments,
 * so callers always take their not-found path.
 */
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.ObjectOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObGvDatabase;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class MockObjectOperator implements ObjectOperator {

    public List<ObGvDatabase> listTenantDatabase(Long obTenantId) {
        return Collections.emptyList();
    }

    public Optional<Long> getDatabaseId(Long obTenantId, String databaseName) {
        return Optional.empty();
    }

    public Optional<String> getDatabaseName(Long obTenantId, Long databaseId) {
        return Optional.empty();
    }
}
