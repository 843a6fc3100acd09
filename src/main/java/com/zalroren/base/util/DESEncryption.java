package com.zalroren.base.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (ECB, PKCS5 padding) with hexadecimal text: the "16" functions take a
 * key of 16 hex digits (8 bytes), e.g. [Synchronization Policy] PasswdKey,
 * and cipher text as hex digits (16 per block).
 */
public class DESEncryption {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private DESEncryption() {
    }

    /**
     * Decrypts hex cipher text made by {@link #encrypt16(String, String)}.
     *
     * @return the plain text; null stays null
     * @throws IllegalArgumentException if the text or key is not valid
     */
    public static String unencrypt16(String encrypted, String key) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Hex.decodeHex(encrypted.trim().toCharArray());
            return new String(crypt(Cipher.DECRYPT_MODE, data, key), UTF8);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Cipher text is not hexadecimal", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Encrypts plain (UTF-8) to upper-case hex cipher text.
     *
     * @throws IllegalArgumentException if the key is not usable
     */
    public static String encrypt16(String plain, String key) {
        try {
            return Hex.encodeHexString(crypt(Cipher.ENCRYPT_MODE, plain.getBytes(UTF8), key)).toUpperCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES encryption failed: " + e.getMessage(), e);
        }
    }

    /** Runs DES/ECB/PKCS5Padding over data in the given Cipher mode. */
    public static byte[] crypt(int mode, byte[] data, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, desKey(key));
        return cipher.doFinal(data);
    }

    /**
     * A DES key: 16 hex digits give the 8 key bytes; any other text gives its
     * UTF-8 bytes, cut or zero-padded to 8.
     */
    public static SecretKey desKey(String key) {
        byte[] bytes;
        if (key != null && key.matches("[0-9A-Fa-f]{16}")) {
            try {
                bytes = Hex.decodeHex(key.toCharArray());
            } catch (DecoderException e) {
                throw new IllegalStateException(e);
            }
        } else {
            bytes = Arrays.copyOf(String.valueOf(key).getBytes(UTF8), 8);
        }
        return new SecretKeySpec(bytes, "DES");
    }
}
