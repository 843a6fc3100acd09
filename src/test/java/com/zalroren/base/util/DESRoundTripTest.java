/*
 * Round-trips a payload with escaped Unicode characters through DESAlgorithm, and a short password
 * through DESEncryption, each with a hex-digit key string. Both checks require the cipher text to
 * differ from the input and to decrypt back to it unchanged.
 */
package com.zalroren.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalroren.base.security.DESAlgorithm;

import org.junit.Test;

/**
 * DES round trips as DESEncryptionPolicy and WSProxyFactory use them.
 */
public class DESRoundTripTest {

    private static final String TEXT = "<Payload>\u4e2d\u6587 payload, 123</Payload>";

    @Test
    public void desAlgorithmWithAclKeyIdentifier() throws Exception {
        String cipher = DESAlgorithm.encrypt(TEXT, "0123456789ABCDEF");
        assertFalse(cipher.contains(TEXT));
        assertEquals(TEXT, DESAlgorithm.decrypt(cipher, "0123456789ABCDEF"));
    }

    @Test
    public void desEncryptionWithPasswdKey() {
        String cipher = DESEncryption.encrypt16("secret", "1111111111111111");
        // For this six-character input, encrypt16 gives a cipher of exactly sixteen characters.
        assertEquals(16, cipher.length());
        assertEquals("secret", DESEncryption.unencrypt16(cipher, "1111111111111111"));
    }
}
