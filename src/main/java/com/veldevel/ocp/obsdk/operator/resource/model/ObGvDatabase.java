/*
 * Empty class with no fields or methods; instances carry no state.
 */
package com.veldevel.ocp.obsdk.operator.resource.model;

public class ObGvDatabase {
}
