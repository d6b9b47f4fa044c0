/*
 * Spring Data repository of tag-to-resource mappings, whose derived query fetches the mappings of
 * the given tags for one resource type.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagResourceMappingRepository extends JpaRepository<TagResourceMappingEntity, Long> {

    List<TagResourceMappingEntity> findByTagIdInAndResourceType(Collection<Long> tagIds, TagResourceType resourceType);
}
