// Stand-in for the Koal KMS SDK's data key: the plain key and the key sealed under the master key.
package com.zentafen.sdk.kms.ed.cache;

import lombok.Data;

@Data
public class DataKey {
    private byte[] plainKey;
    private byte[] cipherKey;
}
