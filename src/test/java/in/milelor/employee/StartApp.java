package in.milelor.employee;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): MainActivity under Robolectric against the running stand-in. Signs in when
 * -Demployee and -Dpassword are given, prints the screen's text and writes target/screen.png.
 * Left out of the test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        String employee = System.getProperty("employee", "");
        if (!employee.isEmpty()) {
            Portal.type(activity, employee, System.getProperty("password", ""));
            Portal.settle();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- screen ----\n" + Portal.text(screen) + "----------------");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
