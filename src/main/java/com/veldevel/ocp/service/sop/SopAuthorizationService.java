/*
 * Checks the current user's permission on SOP tasks and on every resource a SOP of a given type
 * will touch. Each resource id is read from the target-parameter map and checked with an action
 * string through the resource filter helper. Depending on the SOP type, some ids are required and
 * others are optional and skipped when absent. Non-numeric ids are rejected.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.service.sop.enums.SopType;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SopAuthorizationService {

    /**
     * Action strings passed to the resource filter helper when checking access to the task itself.
     */
    public static final String SOP_TASK_READ_ACTION = "SOP_TASK:READ";
    public static final String SOP_TASK_UPDATE_ACTION = "SOP_TASK:UPDATE";

    private final ResourceFilterHelper resourceFilterHelper;

    public void checkTaskAccess(Long taskId, boolean update) {
        // The update flag selects the UPDATE action, and reads use READ.
        String action = update ? SOP_TASK_UPDATE_ACTION : SOP_TASK_READ_ACTION;
        ExceptionUtils.forbidden(resourceFilterHelper.isResourceAccessible(action, taskId),
                ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED, taskId);
    }

    public void checkTargetAccess(SopType sopType, Map<String, Object> targetParam) {
        // A null map fails the check outright: forbidden is given a false condition.
        if (targetParam == null) {
            ExceptionUtils.forbidden(false, ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED);
            return;
        }
        switch (sopType) {
            case OBSERVER_DATA_REBUILD:
                // The cluster id is required here, but the replacement host is checked only when
                // it is supplied.
                checkResource(ResourceType.CLUSTER, "CLUSTER:UPDATE", targetParam.get("clusterId"), true);
                checkResource(ResourceType.HOST, "HOST:UPDATE", targetParam.get("replacementHostId"));
                break;
            case REBUILD_STANDBY_TENANT:
                // The standby cluster and standby tenant are required, the primary ids are
                // optional, and the standby cluster named inside the nested create parameter is
                // checked only when it can be extracted.
                checkResource(ResourceType.CLUSTER, "CLUSTER:UPDATE", targetParam.get("standbyClusterId"), true);
                checkResource(ResourceType.TENANT, "TENANT:UPDATE", targetParam.get("standbyTenantId"), true);
                checkResource(ResourceType.CLUSTER, "CLUSTER:UPDATE", targetParam.get("primaryClusterId"));
                checkResource(ResourceType.TENANT, "TENANT:UPDATE", targetParam.get("primaryTenantId"));
                checkResource(ResourceType.CLUSTER, "CLUSTER:UPDATE", nestedStandbyClusterId(targetParam));
                break;
            case ARBITRATION_FOR_FAULTY_REPLICA:
                checkResource(ResourceType.CLUSTER, "CLUSTER:UPDATE", targetParam.get("clusterId"), true);
                // The given arbitration service id is used when it is a Number; otherwise the
                // resolved id is used. For example, a string "5" falls through to
                // resolvedArbitrationServiceId, which is then required.
                Object arbitrationServiceId = targetParam.get("arbitrationServiceId");
                if (!(arbitrationServiceId instanceof Number)) {
                    arbitrationServiceId = targetParam.get("resolvedArbitrationServiceId");
                }
                checkResource(ResourceType.ARBITRATION, "ARBITRATION:UPDATE", arbitrationServiceId, true);
                break;
            default:
                // Any SOP type not listed fails here, and a null sopType throws a
                // NullPointerException at the switch.
                throw new IllegalArgumentException("Unsupported SOP type: " + sopType);
        }
    }

    private void checkResource(ResourceType resourceType, String action, Object resourceId) {
        checkResource(resourceType, action, resourceId, false);
    }

    private void checkResource(ResourceType resourceType, String action, Object resourceId, boolean required) {
        if (resourceId == null) {
            // The condition is !required, so a missing optional id passes and a missing required
            // id fails.
            ExceptionUtils.forbidden(!required, ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED, resourceType);
            return;
        }
        ExceptionUtils.forbidden(resourceId instanceof Number, ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED,
                resourceType, resourceId);
        // Any Number is widened to long, so an Integer 7 parsed from JSON becomes 7L before the
        // access check.
        Long id = ((Number) resourceId).longValue();
        ExceptionUtils.forbidden(resourceFilterHelper.isResourceAccessible(action, id),
                ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED, resourceType, id);
    }

    private Object nestedStandbyClusterId(Map<String, Object> targetParam) {
        // Accepts either a JSON string or an already-parsed map.
        Object value = targetParam.get("createStandbyTenantParamJson");
        try {
            CreateStandbyTenantParam param;
            if (value instanceof String && !((String) value).isBlank()) {
                param = JsonUtils.readValue((String) value, CreateStandbyTenantParam.class);
            } else if (value instanceof Map) {
                param = JsonUtils.OBJECT_MAPPER.convertValue(value, CreateStandbyTenantParam.class);
            } else {
                // A blank string or any other value type yields null, which the caller treats as
                // an absent optional id.
                return null;
            }
            return param.getStandbyClusterId();
        } catch (Exception e) {
            // Parse or conversion failures, including a JSON literal null, also yield null instead
            // of failing the authorization.
            return null;
        }
    }
}
