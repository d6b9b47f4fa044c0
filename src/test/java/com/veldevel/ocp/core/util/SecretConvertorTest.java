/*
 * Checks how SecretConvertor stores credentials. Some fields are written as plain name=value pairs
 * joined by "|", while the rest, such as the password, only come back when the same key is given.
 * It also checks CryptoUtils export lines, which decrypt only with the secret that made them and
 * only while unaltered. Each refused input gives the same error code.
 */
package com.veldevel.ocp.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;

class SecretConvertorTest {

    @Test
    void theSearchedFieldsStayReadableAndTheRestNeedsTheKey() {
        // The password holds "|", the character that separates the readable pairs, and the round
        // trip below expects it back whole.
        ObJdbcSecret secret = ObJdbcSecret.builder().clusterName("c1").tenantName("").username("root")
                .password("pw|%").build();
        String stored = SecretConvertor.toPersistString(secret, "key-1");

        // The empty tenantName is still written, as "tenantName=".
        assertTrue(stored.startsWith("clusterName=c1|tenantName=|username=root|"));
        assertFalse(stored.contains("pw|%"));
        assertEquals("pw|%", SecretConvertor.toObJdbcSecret(stored, "key-1").getPassword());
        // A wrong key raises java.lang.IllegalArgumentException here, not the OcpException that
        // the export path below raises.
        assertThrows(IllegalArgumentException.class, () -> SecretConvertor.toObJdbcSecret(stored, "key-2"));

        KmsSecret kms = new KmsSecret();
        kms.setKmsProvider("ALIBABA");
        kms.setRegion("r1");
        kms.setAccessKeySecret("sk");
        String storedKms = SecretConvertor.toPersistString(kms, "key-1");
        // fields left null are left out
        assertTrue(storedKms.startsWith("kmsProvider=ALIBABA|region=r1|"));
        // cmkId was never set, so it is not stored and reads back as null.
        assertNull(SecretConvertor.toKmsSecret(storedKms, "key-1").getCmkId());
    }

    @Test
    void anExportLineIsReadOnlyWithItsSecretAndUnchanged() {
        String line = CryptoUtils.encryptForExport("{\"name\":\"n\"}", "file-secret");
        assertEquals("{\"name\":\"n\"}", CryptoUtils.decryptForImport(line, "file-secret"));

        // Picks a character that surely differs from the one at index 30: 'B' if that one is 'A',
        // otherwise 'A'.
        char changed = line.charAt(30) == 'A' ? 'B' : 'A';
        // Three inputs must be refused: the right line with the wrong secret, the line with one
        // character changed, and text that is not base64.
        for (String[] attempt : new String[][] {{line, "other"},
                {line.substring(0, 30) + changed + line.substring(31), "file-secret"}, {"not base64!", "file-secret"}}) {
            OcpException refused = assertThrows(OcpException.class,
                    () -> CryptoUtils.decryptForImport(attempt[0], attempt[1]));
            assertEquals(ErrorCodes.PROFILE_CREDENTIAL_SECRET_DECRYPT_FAILED, refused.getErrorCode());
        }
    }
}
