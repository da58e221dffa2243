package in.milelor.employee;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the sign-in token in private preferences; "" means signed out.
 */
final class SecureStore {
    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("my_icf_session", Context.MODE_PRIVATE);
    }

    String getToken() {
        return preferences.getString("token", "");
    }

    // commit() is synchronous, so the background job reads the new token at once.
    void setToken(String token) {
        preferences.edit().putString("token", token).commit();
    }

    void clear() {
        preferences.edit().clear().commit();
    }
}
