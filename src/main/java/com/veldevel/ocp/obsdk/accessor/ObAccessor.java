package com.veldevel.ocp.obsdk.accessor;

/**
 * Entry to one tenant through a connection to that tenant: each method hands out the accessor of
 * one kind.
 */
public interface ObAccessor {

    UserAccessor user();

    StandbyAccessor standby();

    ParameterAccessor parameter();

    VariableAccessor variable();
}
