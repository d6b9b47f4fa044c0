/*
 * Wraps text as a Spring Resource over its UTF-8 bytes, for code that reads resources.
 */
package com.veldevel.ocp.core.util;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * An in-memory resource holding the text as UTF-8.
     */
    public static Resource loadTextToResource(String text) {
        // Null text fails here.
        return new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8));
    }
}
