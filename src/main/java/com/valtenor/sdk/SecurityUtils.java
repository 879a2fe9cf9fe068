/*
 * Encrypts strings into Base64 text laid out as a 12-byte random IV followed by the AES-GCM
 * ciphertext and its 128-bit tag, decrypts that layout back, and hex-encodes SHA-256 hashes.
 * encrypt and decrypt both take their key from key(), so a value decrypts only under the same key
 * derivation, and key() and hash() both rest on sha256.
 */
package com.valtenor.sdk;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of what the SDK keeps on the device (AES-GCM, a fresh IV in front of each value,
 * Base64), and the SHA-256 hash the verified app keeps of its token.
 */
class SecurityUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    public static String encrypt(String plain) {
        try {
            // A fresh random IV on each call makes the same plaintext encrypt to different text
            // each time, as GCM needs a unique IV per key.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(UTF_8));
            // The output is the IV followed by the sealed bytes. For example, a 5-byte UTF-8 input
            // seals to 5 + 16 tag bytes, giving 12 + 21 = 33 bytes before Base64.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked here, while decrypt lets callers handle
            // them.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String data) throws GeneralSecurityException {
        byte[] in = Base64.decode(data, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read back from the first 12 bytes. doFinal throws when the tag fails, as with
        // altered data or another key.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
    }

    public static String hash(String value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(value)) {
            // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
            // exactly two hex digits and a 32-byte digest gives 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static SecretKeySpec key() {
        // The first 16 of the digest's 32 bytes make an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(sha256(SecurityUtils.class.getName()), 16), "AES");
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
