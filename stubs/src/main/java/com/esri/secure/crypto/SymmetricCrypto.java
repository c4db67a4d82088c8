// Stand-in for SymmetricCrypto of the maker's com.esri.secure.crypto library (not served by any
// registry): AES-GCM through javax.crypto. Encrypted output is the text "sym-gcm|" followed by the
// base64 of a random 12-byte IV and the ciphertext with its 128-bit tag, as UTF-8 bytes.
package com.esri.secure.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricCrypto {

    static final String ALGORITHM = "sym-gcm";
    static final String VERSION = "1";

    private static final String PREFIX = ALGORITHM + "|";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    SymmetricCrypto() {
    }

    /**
     * A new random 256-bit AES key.
     */
    public byte[] generateSecretKeyBytes() {
        byte[] key = new byte[KEY_LENGTH];
        random.nextBytes(key);
        return key;
    }

    /**
     * The key must be 16, 24 or 32 bytes long.
     */
    public byte[] encrypt(byte[] plain, byte[] key) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return (PREFIX + Base64.getEncoder().encodeToString(out)).getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /**
     * Fails when the text lacks the prefix, is not base64, or was not sealed with this key.
     */
    public byte[] decrypt(byte[] encrypted, byte[] key) throws InvalidEncryptionException {
        String text = new String(encrypted, StandardCharsets.UTF_8);
        if (!text.startsWith(PREFIX)) {
            throw new InvalidEncryptionException("not " + ALGORITHM + " encrypted text", null);
        }
        try {
            byte[] in = Base64.getDecoder().decode(text.substring(PREFIX.length()).trim());
            if (in.length < IV_LENGTH) {
                throw new InvalidEncryptionException("encrypted text too short", null);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new InvalidEncryptionException("decryption failed", e);
        }
    }
}
