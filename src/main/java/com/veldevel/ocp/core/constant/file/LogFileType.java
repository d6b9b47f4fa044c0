package com.veldevel.ocp.core.constant.file;

/**
 * Kind of database server log file.
 */
public enum LogFileType {
    OBSERVER,
    ROOTSERVICE,
    ELECTION,
}
