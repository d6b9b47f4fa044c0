/*
 * Checks shared helpers without a Spring context: retry limits, that encryptors round-trip text,
 * that masked fields stay out of normal JSON, and numeric version ordering.
 */
package com.veldevel.ocp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.encrypt.TextEncryptor;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.service.profile.request.ChangePasswordRequest;

class CommonRulesTest {

    @Test
    void retryStopsAtItsLimit() {
        AtomicInteger calls = new AtomicInteger();
        // incrementAndGet returns 1, 2, then 3. The predicate holds at 3, so the call stops before
        // its limit of 5 and returns that result.
        assertEquals(3, Retry.executeUntilWithLimit(calls::incrementAndGet, n -> n == 3, 0, 5));
        calls.set(0);
        assertThrows(IllegalStateException.class,
                () -> Retry.executeUntilWithLimit(calls::incrementAndGet, n -> false, 0, 4));
        // With a predicate that never holds, the limit of 4 means exactly four calls before the
        // IllegalStateException.
        assertEquals(4, calls.get());

        AtomicInteger failures = new AtomicInteger();
        assertThrows(RuntimeException.class, () -> Retry.executeUntilSuccessWithLimit(() -> {
            throw new RuntimeException("down");
        }, failures::incrementAndGet, 0, 3));
        // Each of the three failed attempts reports to the failure callback once before the
        // exception escapes.
        assertEquals(3, failures.get());
    }

    @Test
    void encryptorsDecryptWhatTheyEncrypt() {
        for (TextEncryptor encryptor : new TextEncryptor[] {Encryptors.caesarBase64(), Encryptors.ocpLegacy()}) {
            // The secret mixes ASCII symbols with non-ASCII characters to cover multi-byte text.
            String secret = "Root@123_密码";
            String encrypted = encryptor.encrypt(secret);
            assertNotEquals(secret, encrypted);
            assertEquals(secret, encryptor.decrypt(encrypted));
        }
    }

    @Test
    void maskedFieldsAreHiddenInJsonButKeptForCopies() {
        ChangePasswordRequest request = new ChangePasswordRequest();
        request.setCurrentPassword("old-secret");
        request.setNewPassword("new-secret");
        String json = JsonUtils.toJsonString(request);
        assertFalse(json.contains("secret"));
        // unsafeToJson keeps the masked fields, so a JSON copy restores the new password that
        // toJsonString hid.
        ChangePasswordRequest copy = JsonUtils.fromJson(JsonUtils.unsafeToJson(request), ChangePasswordRequest.class);
        assertEquals("new-secret", copy.getNewPassword());
    }

    @Test
    void versionsCompareByNumberNotText() {
        // 4.10 ranks above 4.9 and build 100 ranks above 99, both of which plain string comparison
        // would get backwards.
        assertTrue(new Version("4.10.0.0").compareTo(new Version("4.9.1.0")) > 0);
        assertTrue(new Version("4.2.1.0-100").compareTo(new Version("4.2.1.0-99")) > 0);
        assertEquals(0, new Version("4.2.1.0").compareTo(new Version("4.2.1.0")));
    }
}
