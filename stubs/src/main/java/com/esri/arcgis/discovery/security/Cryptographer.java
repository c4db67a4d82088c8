// Stand-in for the application-server host's Cryptographer, written for this project: decrypts
// values that the site stored encrypted, with AES-GCM (com.esri.secure.crypto) and the site key,
// which is the base64 text in security/site.key of the config store.
package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.InvalidEncryptionException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class Cryptographer {

    static final String PREFIX = "sym-gcm|";

    /**
     * Fails unless the text was encrypted with the site key.
     */
    public String decrypt(String encrypted) throws UnsupportedEncodingException {
        try {
            byte[] plain = CryptoToolkit.getInstance().getSymmetricCrypto("sym-gcm", "1")
                    .decrypt(encrypted.getBytes(StandardCharsets.UTF_8), siteKey(SiteManager.getInstance().getConfigStore()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (InvalidEncryptionException e) {
            throw new IllegalArgumentException("cannot decrypt value", e);
        }
    }

    /**
     * Text that carries the encryption prefix is decrypted; text without it was stored in the clear
     * and is returned as it is.
     */
    public String decryptWithPrefix(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        try {
            return decrypt(value);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The site's secret key; absent, every decryption is refused.
     */
    public static byte[] siteKey(ConfigStore configStore) {
        Path keyFile = configStore.getLocation().resolve("security").resolve("site.key");
        try {
            return Base64.getDecoder().decode(Files.readString(keyFile).trim());
        } catch (IOException e) {
            throw new IllegalStateException("no site key in " + keyFile, e);
        }
    }
}
