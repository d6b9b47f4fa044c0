/**
 * Marks the whole CMDB sync package deprecated and slated for removal.
 */
@Deprecated(forRemoval = true)
package com.veldevel.ocp.service.cmdb;
