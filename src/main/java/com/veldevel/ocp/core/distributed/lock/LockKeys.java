package com.veldevel.ocp.core.distributed.lock;

public final class LockKeys {

    private LockKeys() {}

    /**
     * A key shared by every instance that uses the same metadb, e.g. "global:a.b.Loader".
     */
    public static String globalKey(String name) {
        return "global:" + name;
    }
}
