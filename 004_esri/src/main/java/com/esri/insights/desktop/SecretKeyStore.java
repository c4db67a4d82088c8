/*
 * Keeps one randomly generated secret key in a file under the user-data directory. The file is
 * encrypted with FILE_KEY using a symmetric cipher from CryptoToolkit. create must run before
 * encrypt or decrypt, because both call read(), which re-reads and decrypts the file on every
 * call. Text is converted to and from bytes as UTF-8, and any failure is wrapped in an unchecked
 * exception.
 */
package com.esri.insights.desktop;

import com.esri.insights.api.InsightsException;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.InvalidEncryptionException;
import com.esri.secure.crypto.SymmetricCrypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SecretKeyStore {

    private static final byte[] FILE_KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Resolved once, when the class loads, from the USERDATA environment variable.
     */
    private static final String FILE_PATH = String.format("%s/insights", EnvVariables.USERDATA.get());

    /**
     * A single shared cipher instance, used both to wrap the key file and to encrypt caller text.
     */
    private static final SymmetricCrypto CRYPTOGRAPHER =
            CryptoToolkit.getInstance().getSymmetricCrypto("sym-gcm", "1");

    private SecretKeyStore() {
    }

    /**
     * Creates the encrypted secret key file if it does not exist yet.
     */
    public static void create() {
        File file = new File(FILE_PATH);
        // An existing file is left as it is, so the same key survives restarts. A new key is
        // generated only when the file is absent.
        if (!file.exists()) {
            Path newFilePath = Paths.get(FILE_PATH);
            byte[] secretKey = CRYPTOGRAPHER.generateSecretKeyBytes();
            byte[] encryptedKey = CRYPTOGRAPHER.encrypt(secretKey, FILE_KEY);
            try {
                // If the parent directory is missing or cannot be written, the IOException
                // surfaces as an unchecked exception, and no key file exists for later reads.
                Files.write(newFilePath, encryptedKey);
            } catch (IOException e) {
                throw InsightsException.unknown("failed to create secure key", e);
            }
        }
    }

    /**
     * Reads the secret key file and decrypts it using the internal file key.
     *
     * @return secret key for encrypting data
     */
    private static byte[] read() {
        Path existingFilePath = Paths.get(FILE_PATH);
        try {
            byte[] secretKey = Files.readAllBytes(existingFilePath);
            // Decrypting with FILE_KEY recovers the stored key. A corrupted or altered file raises
            // InvalidEncryptionException, which is wrapped the same way as a read error.
            return CRYPTOGRAPHER.decrypt(secretKey, FILE_KEY);
        } catch (IOException | InvalidEncryptionException e) {
            throw InsightsException.unknown("failed to read secret key", e);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of input with the stored key. A null input throws inside the try
     * block and is wrapped like any other failure.
     */
    public static String encrypt(String input) {
        try {
            byte[] encryptedBytes = CRYPTOGRAPHER
                    .encrypt(input.getBytes(StandardCharsets.UTF_8), read());
            return new String(encryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw InsightsException.unknown("failed to encrypt text", e);
        }
    }

    /**
     * Decrypts the UTF-8 bytes of input with the stored key. Any failure, including a missing key
     * file, becomes an unchecked exception with a fixed message.
     */
    public static String decrypt(String input) {
        try {
            byte[] decryptedBytes = CRYPTOGRAPHER
                    .decrypt(input.getBytes(StandardCharsets.UTF_8), read());

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw InsightsException.unknown("failed to decrypt text", e);
        }
    }
}
