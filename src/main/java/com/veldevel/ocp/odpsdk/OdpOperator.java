package com.veldevel.ocp.odpsdk;

import com.veldevel.ocp.odpsdk.model.OdpParameter;

import java.util.List;

/**
 * Administration of one proxy: its configuration items.
 */
public interface OdpOperator {

    /**
     * Throws when the proxy cannot be reached or refuses the login.
     */
    void checkConnection();

    List<OdpParameter> listParametersByKey(String key);

    List<OdpParameter> listParametersLike(String pattern);

    void setParameter(String name, String value);
}
