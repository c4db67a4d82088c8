// Stand-in for the application-server host's AdminTokenUtil, written for this project: an
// administrative token that the site signs itself, "BASE64URL(referer|expiry millis).BASE64URL(
// HMAC-SHA256)" with the site key. A site without a key refuses to issue one.
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AdminTokenUtil {

    private static final long LIFETIME = TimeUnit.MINUTES.toMillis(60);

    private AdminTokenUtil() {
    }

    public static String generateAdminToken(ConfigStore configStore, String referer) throws AdminException {
        try {
            byte[] key = Cryptographer.siteKey(configStore);
            String payload = referer + "|" + (System.currentTimeMillis() + LIFETIME);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AdminException(403, "cannot issue an administrative token", e);
        }
    }
}
