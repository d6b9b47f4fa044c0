package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.Params;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which targets a contingency config covers: for each parameter named, the values it accepts. A
 * parameter not named accepts any value, so an empty matcher covers every target.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TargetMatcher {

    private Map<String, List<String>> params;

    public boolean matchParams(Params target) {
        if (params == null) {
            return true;
        }
        return params.entrySet().stream().allMatch(e -> e.getValue() == null
                || e.getValue().contains(target.getValues().get(e.getKey())));
    }
}
