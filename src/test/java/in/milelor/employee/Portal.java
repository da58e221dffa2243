package in.milelor.employee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdatesServer;

/**
 * Runs the stand-in server once per test JVM on a copy of the sample data, plays the app process
 * starting anew for each test, and lets the app's requests finish after it.
 */
public abstract class Portal {
    static Path data;

    @Before
    public void reset() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("portal");
            UpdatesServer.start(data, Path.of("stubs/server.p12"));
        }
        try (Stream<Path> files = Files.list(data)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
        }
        Files.copy(Path.of("stubs/data/portal.json"), data.resolve("portal.json"));
        UpdatesServer.reports.clear();
        // Robolectric keeps static fields between tests; a new process would start with these.
        ReflectionHelpers.setStaticField(AppUpdates.class, "checking", false);
        ReflectionHelpers.setStaticField(AppUpdates.class, "checked", 0L);
        ReflectionHelpers.setStaticField(AppUpdateInstaller.class, "downloading", false);
        ReflectionHelpers.setStaticField(AppUpdateInstaller.class, "pending", null);
        ReflectionHelpers.setStaticField(AppUsage.class, "lastOpen", 0L);
        ReflectionHelpers.setStaticField(AppUsage.class, "lastActivity", 0L);
        ReflectionHelpers.setStaticField(AppUsage.class, "lastToken", "");
    }

    @After
    public void finish() throws Exception {
        settle();
    }

    static JSONObject read() throws Exception {
        return new JSONObject(Files.readString(data.resolve("portal.json")));
    }

    static void write(JSONObject portal) throws Exception {
        Files.writeString(data.resolve("portal.json"), portal.toString());
    }

    static JSONObject employee(JSONObject portal) throws Exception {
        return portal.getJSONArray("employees").getJSONObject(0);
    }

    /**
     * Runs the main looper until no request or download thread of the app is left, so every
     * answer has reached its callback.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            boolean busy = busy();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && !busy()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("The app's requests did not finish.");
    }

    private static boolean busy() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("MileLor-"));
    }

    /** Signs in E1001 through the app's client and store, as the form does. */
    static String signIn() throws Exception {
        String[] token = {""};
        new ApiClient().post("login", new JSONObject().put("employee_id", "E1001").put("password", "sunrise"),
                (response, error, status) -> token[0] = response.optJSONObject("data").optString("token"));
        settle();
        new SecureStore(RuntimeEnvironment.getApplication()).setToken(token[0]);
        return token[0];
    }

    /** Fills in the sign-in form and presses its button, as a person would. */
    static void type(Activity activity, String employee, String password) {
        View screen = activity.getWindow().getDecorView();
        ((EditText) find(screen, "Employee ID")).setText(employee);
        ((EditText) find(screen, "Password")).setText(password);
        find(screen, "Sign in").performClick();
    }

    /** The view showing this text or hint. */
    static View find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Every text on screen, one per line. */
    static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            TextView shown = (TextView) view;
            text.append(shown.length() == 0 && shown.getHint() != null ? "[" + shown.getHint() + "]" : shown.getText()).append("\n");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
