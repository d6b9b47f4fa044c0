/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package com.veldevel.ocp.obsdk.accessor.database.model;

public class ObKeystore {
}
