package com.veldevel.ocp.core.constant.compute;

/**
 * CPU architecture of a host. toString gives the name used in package file names and host
 * records, for example "aarch64".
 */
public enum Architecture {
    X86("x86_64"),
    ARM("aarch64"),
    ;

    private final String value;

    Architecture(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
