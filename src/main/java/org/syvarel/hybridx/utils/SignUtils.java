package org.syvarel.hybridx.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs the update server's requests: the request's signature parameter. */
public class SignUtils {

    /** Hex HMAC-SHA256, keyed with the app secret, of appKey + timestamp + nonce. */
    public static String sign(String appKey, String appSecret, String timestamp, String nonce) {
        return hmac(appSecret, appKey + timestamp + nonce);
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return StringUtils.toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
