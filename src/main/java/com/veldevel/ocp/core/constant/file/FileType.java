package com.veldevel.ocp.core.constant.file;

/**
 * Kind of software package file.
 */
public enum FileType {
    OB_SERVER_INSTALL_PACKAGE,
    OB_AI_SERVER_INSTALL_PACKAGE,
    OB_STANDALONE_LIBS_PACKAGE,
}
