/*
 * Checks SecretKeyStore against a real user-data directory. Each test is skipped when USERDATA is
 * unset. Otherwise the directory is created if missing and a key store is created before the test.
 * One test checks that encrypt produces "sym-gcm|"-prefixed text without the plain secret, that
 * decrypt returns the secret, and that the key file "insights" in that directory uses the same
 * prefix. The other checks that changing a single character makes decrypt throw.
 */
package com.esri.insights.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.esri.insights.api.InsightsException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/**
 * SecretKeyStore keeps its key file in INSIGHTS_USERDATA, so the test needs that variable set.
 */
public class SecretKeyStoreTest {

    @Before
    public void userData() throws Exception {
        // Marks the test as skipped rather than failed when the variable is missing.
        assumeNotNull(EnvVariables.USERDATA.get());
        Files.createDirectories(Paths.get(EnvVariables.USERDATA.get()));
        SecretKeyStore.create();
    }

    @Test
    public void storesASecretAndReadsItBack() throws Exception {
        String encrypted = SecretKeyStore.encrypt("pg-password");

        assertTrue(encrypted.startsWith("sym-gcm|"));
        assertFalse(encrypted.contains("pg-password"));
        assertEquals("pg-password", SecretKeyStore.decrypt(encrypted));
        String keyFile = new String(Files.readAllBytes(Paths.get(EnvVariables.USERDATA.get(), "insights")), StandardCharsets.UTF_8);
        assertTrue(keyFile.startsWith("sym-gcm|"));
    }

    @Test(expected = InsightsException.class)
    public void rejectsAlteredText() {
        String encrypted = SecretKeyStore.encrypt("pg-password");
        // Takes the second-to-last character, not the last one, so the final character is kept as
        // it was.
        char last = encrypted.charAt(encrypted.length() - 2);
        // Swaps that character for 'A', or for 'B' if it already was 'A', so the text always
        // differs in exactly one position.
        SecretKeyStore.decrypt(encrypted.substring(0, encrypted.length() - 2) + (last == 'A' ? 'B' : 'A') + encrypted.charAt(encrypted.length() - 1));
    }
}
