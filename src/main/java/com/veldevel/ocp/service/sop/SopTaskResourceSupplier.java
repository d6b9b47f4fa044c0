/*
 * Works out the current user's SOP task permissions in an organization as ResourcePermission
 * entries of type SOP_TASK, built from the organization's task resource list. The checks run in
 * order: an admin action grants UPDATE and READ on all tasks, and an admin-viewer action grants
 * READ on all. Otherwise only tasks whose creator matches the current user ID are covered, with
 * READ alone when the role permissions hold SOP_TASK_READ but not SOP_TASK_MANAGE.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.acl.model.ResourcePermission;
import com.veldevel.ocp.core.security.acl.resourcesupplier.ResourceSupplier;
import com.veldevel.ocp.core.security.model.RolePermission;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.security.util.SecurityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class SopTaskResourceSupplier implements ResourceSupplier {
    private final OrganizationService organizationService;

    public List<ResourcePermission> getVisitableResources(long organizationId, List<RolePermission> rolePermissions) {
        List<Long> allSopTaskIds = getOrganizationTaskIds(organizationId);

        // 管理员具有全量数据授权
        if (SecurityUtils.containsAdminAction()) {
            return getResourcePermissions(allSopTaskIds);
        }

        // 管理员 Viewer 只具备只读的全量数据授权
        if (SecurityUtils.containsAdminViewerAction()) {
            return buildResourcePermission(
                    "SOP_TASK:READ", allSopTaskIds);
        }

        // Without a current user ID the result is an empty list, meaning no SOP task permissions
        // at all.
        Long currentUserId = SecurityUtils.getCurrentUserId().orElse(null);
        if (currentUserId == null) {
            return new java.util.ArrayList<>();
        }

        String currentUserIdText = String.valueOf(currentUserId);
        // The creator is compared as text, so user 42 matches creator "42"; resources with a null
        // creator never match.
        List<Long> ownedSopTaskIds = organizationService
                .listResourcesByType(organizationId, ResourceType.SOP_TASK.getValue())
                .stream()
                .filter(resource -> currentUserIdText.equals(resource.getCreator()))
                .map(Resource::getId)
                .distinct()
                .collect(Collectors.toList());

        // A null role permission list counts as holding neither action group.
        boolean containsSopTaskRead = rolePermissions != null
                && rolePermissions.stream()
                        .anyMatch(permission -> "SOP_TASK_READ".equals(permission.getActionGroupKey()));
        boolean containsSopTaskManage = rolePermissions != null
                && rolePermissions.stream()
                        .anyMatch(permission -> "SOP_TASK_MANAGE".equals(permission.getActionGroupKey()));

        // Holding both groups, only SOP_TASK_MANAGE, or neither falls through to UPDATE and READ
        // on owned tasks.
        if (containsSopTaskRead && !containsSopTaskManage) {
            return buildResourcePermission("SOP_TASK:READ", ownedSopTaskIds);
        }

        // 非管理员仅获取自己创建的 SOP 任务授权
        return getResourcePermissions(ownedSopTaskIds);
    }

    private List<Long> getOrganizationTaskIds(long organizationId) {
        return organizationService.listResourcesByType(organizationId, ResourceType.SOP_TASK.getValue())
                .stream()
                .map(Resource::getId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns two entries, UPDATE then READ, over the same ID list.
     */
    private List<ResourcePermission> getResourcePermissions(List<Long> sopTaskIds) {
        List<ResourcePermission> resourcePermissions = new ArrayList<>();
        resourcePermissions.addAll(
                buildResourcePermission("SOP_TASK:UPDATE", sopTaskIds));
        resourcePermissions.addAll(
                buildResourcePermission("SOP_TASK:READ", sopTaskIds));
        return resourcePermissions;
    }

    /**
     * An empty ID list still yields one entry, holding an empty ResourceArrayList.
     */
    private List<ResourcePermission> buildResourcePermission(String action, List<Long> resourceIds) {
        return List.of(ResourcePermission.builder()
                .action(action)
                .resourceType(ResourceType.SOP_TASK)
                .resourceIds(new ResourceArrayList(resourceIds))
                .build());
    }
}
