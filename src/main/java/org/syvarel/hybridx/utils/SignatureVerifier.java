package org.syvarel.hybridx.utils;

/** Checks a downloaded package against the update server's Signature header. */
public class SignatureVerifier {

    /**
     * True when the header is the hex HMAC-SHA256, keyed with the app secret, of the package's
     * MD5 hex.
     */
    public static boolean verify(String md5hex, String signature, String secret) {
        return signature != null && signature.equalsIgnoreCase(SignUtils.hmac(secret, md5hex));
    }
}
