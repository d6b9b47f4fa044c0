/*
 * Spring Data JPA access to rate-limit policies. The derived finders filter by object or by policy
 * types. The two bulk JPQL deletes return the number of rows removed. The default methods delegate
 * to the finders and to save.
 */
package com.veldevel.ocp.core.metadb.dao.ratelimit.dao;

import com.veldevel.ocp.core.metadb.dao.ratelimit.entity.RateLimitPolicyEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface RateLimitPolicyDao extends JpaRepository<RateLimitPolicyEntity, Long> {

    List<RateLimitPolicyEntity> findByObjectTypeAndObjectId(String objectType, String objectId);

    List<RateLimitPolicyEntity> findByPolicyTypeIn(Collection<String> policyTypes);

    /**
     * Runs directly as JPQL, so policy entities already loaded in the persistence context are not
     * removed from it.
     */
    @Transactional
    @Modifying
    @Query("delete from RateLimitPolicyEntity p where p.objectType = :objectType and p.objectId = :objectId")
    int removeAllPolicyByObject(String objectType, String objectId);

    /**
     * Ids with no matching row are skipped, and the returned count covers only the rows that were
     * deleted.
     */
    @Transactional
    @Modifying
    @Query("delete from RateLimitPolicyEntity p where p.id in :ids")
    int removeAllPolicyByIds(Collection<Long> ids);

    default List<RateLimitPolicyEntity> listPoliciesByObjectTypeAndId(String objectType, String objectId) {
        return findByObjectTypeAndObjectId(objectType, objectId);
    }

    default List<RateLimitPolicyEntity> getAllPoliciesByPolicyTypes(Collection<String> policyTypes) {
        return findByPolicyTypeIn(policyTypes);
    }

    /**
     * With a null id this inserts and fills in the database id; use the returned entity
     * afterwards.
     */
    default RateLimitPolicyEntity addPolicy(RateLimitPolicyEntity entity) {
        return save(entity);
    }
}
