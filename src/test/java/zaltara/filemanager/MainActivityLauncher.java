/*
 * Captures the started main screen as an image. The test lets the main looper run for two seconds
 * so that startup work settles. It then draws the decor view into an ARGB bitmap of the window's
 * own size and writes that bitmap as a PNG at full quality.
 */
package zaltara.filemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: MainActivity goes through create, start,
 * resume and becomes visible as Android takes it, then its window is saved to
 * target/main-activity.png. Run with: mvn test -Dtest=MainActivityLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityLauncher {
    @Test
    public void launch() throws Exception {
        MainActivity activity = TestDocuments.start(MainActivity.class);
        TestDocuments.idle(2000);
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image matches the configured
        // screen; a width or height of zero would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
