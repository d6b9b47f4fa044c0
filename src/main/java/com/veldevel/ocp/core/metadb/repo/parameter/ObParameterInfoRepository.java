/*
 * Looks up parameter descriptions by name, or by name and scope.
 */
package com.veldevel.ocp.core.metadb.repo.parameter;

import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObParameterInfoRepository extends JpaRepository<ObParameterInfoEntity, Long> {

    /**
     * Returns a list because nothing makes the name unique; rows may differ by scope or by
     * minVersion.
     */
    List<ObParameterInfoEntity> findByName(String name);

    List<ObParameterInfoEntity> findByNameAndScope(String name, ObParameterScope scope);
}
