package com.zalroren.base.security;

import com.zalroren.base.util.DESEncryption;

import org.apache.commons.codec.binary.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * DES encryption of message text with the key identifier from the ACL
 * configuration (KeyIdentifier, 16 hex digits). Cipher text is one-line Base64.
 */
public class DESAlgorithm {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private DESAlgorithm() {
    }

    /** @return plainText (UTF-8) DES-encrypted and Base64 encoded */
    public static String encrypt(String plainText, String keyIdentifier) throws GeneralSecurityException {
        byte[] data = DESEncryption.crypt(Cipher.ENCRYPT_MODE, plainText.getBytes(UTF8), keyIdentifier);
        return Base64.encodeBase64String(data);
    }

    /** Inverse of {@link #encrypt(String, String)}. */
    public static String decrypt(String cipherText, String keyIdentifier) throws GeneralSecurityException {
        byte[] data = DESEncryption.crypt(Cipher.DECRYPT_MODE, Base64.decodeBase64(cipherText), keyIdentifier);
        return new String(data, UTF8);
    }
}
