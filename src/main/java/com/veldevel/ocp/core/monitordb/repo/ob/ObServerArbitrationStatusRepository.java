/*
 * Removes the arbitration status rows of a set of clusters from the monitor database in one DELETE
 * statement.
 */
package com.veldevel.ocp.core.monitordb.repo.ob;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The arbitration status records of cluster servers, kept in the monitor database.
 */
@Repository
public class ObServerArbitrationStatusRepository {

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    public void deleteAllByClusterIdIn(Collection<Long> clusterIds) {
        // An empty set returns at once, because an empty IN () list is not valid SQL.
        if (clusterIds.isEmpty()) {
            return;
        }
        // The named template expands the collection into one placeholder per id, e.g. ids 1 and 2
        // give IN (?, ?).
        new NamedParameterJdbcTemplate(monitorJdbcTemplate).update(
                "DELETE FROM ob_server_arbitration_status WHERE cluster_id IN (:clusterIds)",
                Map.of("clusterIds", clusterIds));
    }
}
