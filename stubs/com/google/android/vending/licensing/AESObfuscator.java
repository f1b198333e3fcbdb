// Stand-in for the Play licensing library (LVL): AESObfuscator, which keys the policy's stored data to the salt,
// the package and the device. Nothing is stored by the refusing stand-in, so it only holds the key material.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
