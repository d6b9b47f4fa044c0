/*
 * Extends ArrayList, so parameters keep their order and duplicates. The static factories build it
 * from a map or a context string, and toContextString and toMap turn it back into those forms.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.obops.parameter.param.ObParameterParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The parameters a server process is started with. In a task context they travel as one string,
 * "name1=value1,name2=value2".
 */
public class ObStartupParameters extends ArrayList<ObParameterParam> {

    public static ObStartupParameters fromMap(Map<String, String> parameters) {
        ObStartupParameters result = new ObStartupParameters();
        // The list follows the map's iteration order; a LinkedHashMap keeps insertion order.
        parameters.forEach((name, value) -> result.add(new ObParameterParam(name, value)));
        return result;
    }

    /**
     * Empty for a blank string.
     */
    public static ObStartupParameters fromContextString(String contextString) {
        ObStartupParameters result = new ObStartupParameters();
        if (StringUtils.isBlank(contextString)) {
            return result;
        }
        // Blank entries are skipped, and only the first '=' separates name from value. For
        // example, " a = 1 ,,b=x=y" gives a=1 and b=x=y, while an entry with no '=' gets an empty
        // value.
        for (String entry : contextString.split(",")) {
            if (StringUtils.isNotBlank(entry)) {
                result.add(new ObParameterParam(StringUtils.substringBefore(entry, "=").trim(),
                        StringUtils.substringAfter(entry, "=").trim()));
            }
        }
        return result;
    }

    public String toContextString() {
        // An empty list gives an empty string.
        return stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(","));
    }

    /**
     * A later parameter of the same name wins.
     */
    public Map<String, String> toMap() {
        // A name keeps the position where it first appeared even when a later value replaces it.
        Map<String, String> map = new LinkedHashMap<>();
        forEach(p -> map.put(p.getName(), p.getValue()));
        return map;
    }
}
