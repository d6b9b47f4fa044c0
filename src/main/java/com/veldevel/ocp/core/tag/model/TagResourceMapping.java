/*
 * Value that pairs a tag id with one resource it is attached to, identified by type and id.
 */
package com.veldevel.ocp.core.tag.model;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagResourceMapping {

    private Long tagId;
    private TagResourceType resourceType;
    private Long resourceId;
}
