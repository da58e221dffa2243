package in.milelor.employee;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class PushRegistration {
    /**
     * The SHA-256 digest of the token, also the identity observe() keeps, so the token itself is
     * never stored with the registration or the baseline.
     */
    static String scope(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception exception) {
            return "";
        }
    }
}
