package com.veldevel.ocp.core.info;

/**
 * Edition of this management server. The restart zone template builders take it; none of them
 * branches on a particular edition.
 */
public enum OcpEdition {
}
