/*
 * Looks up the mappings of the given tags to resources of one type, copying each repository entity
 * into a TagResourceMapping of tag id, resource type and resource id. Nothing is merged or dropped
 * along the way, so the result has one element per entity returned.
 */
package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceMappingRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;

@Service
@AllArgsConstructor
public class TagService {

    private final TagResourceMappingRepository tagResourceMappingRepository;

    public List<TagResourceMapping> findTagMappingByTagIdsAndResourceType(List<Long> tagIds,
            TagResourceType resourceType) {
        return tagResourceMappingRepository.findByTagIdInAndResourceType(tagIds, resourceType).stream()
                .map(e -> new TagResourceMapping(e.getTagId(), e.getResourceType(), e.getResourceId()))
                .collect(Collectors.toList());
    }
}
