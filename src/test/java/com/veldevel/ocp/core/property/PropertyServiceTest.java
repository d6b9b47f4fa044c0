/*
 * Tests PropertyService: a value in the metadb wins over a system property of the same key, each
 * update is visible to the next read, and a key found nowhere gives NotFoundException with
 * COMMON_NOT_FOUND. System properties are JVM-wide, so the first test clears its property in
 * finally whatever the outcome.
 */
package com.veldevel.ocp.core.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

@SpringBootTest
class PropertyServiceTest {

    @Autowired
    private PropertyService propertyService;

    @Test
    void metadbValueWinsOverEnvironmentAndUpdatesAreSeenAtOnce() {
        // A key ending in System.nanoTime has no metadb row yet, so the first read can only come
        // from the system property.
        String key = "ocp.test.property-" + System.nanoTime();
        System.setProperty(key, "from-environment");
        try {
            assertEquals("from-environment", propertyService.getProperty(key));
            // Once the metadb holds a value it is returned in place of the system property, which
            // is still set.
            propertyService.innerUpdateAndRefreshRunningProperty(key, "first");
            assertEquals("first", propertyService.getProperty(key));
            propertyService.innerUpdateAndRefreshRunningProperty(key, "second");
            // nullSafeGetProperty returns the latest update as well.
            assertEquals("second", propertyService.nullSafeGetProperty(key));
        } finally {
            System.clearProperty(key);
        }
    }

    @Test
    void missingPropertyIsNotFound() {
        // The key is set neither in the metadb nor in the environment.
        NotFoundException e = assertThrows(NotFoundException.class,
                () -> propertyService.nullSafeGetProperty("ocp.test.no-such-property"));
        assertEquals(ErrorCodes.COMMON_NOT_FOUND, e.getErrorCode());
    }
}
