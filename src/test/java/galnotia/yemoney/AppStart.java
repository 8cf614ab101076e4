/*
 * Starts the app through its launcher intent, follows it to the login screen and renders that
 * screen into a 480 by 800 PNG under target/start. It then prints the screen's class, the
 * picture's path and every visible text or hint, so the first screen can be checked by eye.
 */
package galnotia.yemoney;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in and the app under Robolectric, started through its launcher intent.
 * Saves a screenshot of the first screen to target/start/first-screen.png and prints the texts it shows.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + backend.url());
        Activity screen = follow(launch(), LoginActivity.class);
        View root = screen.getWindow().getDecorView();
        // Exact measure specs give the view tree the bitmap's size, so layout and drawing match
        // the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Native graphics mode is what makes this draw produce real pixels.
        root.draw(new Canvas(bitmap));
        File picture = new File("target/start/first-screen.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("first screen: " + screen.getClass().getSimpleName() + ", picture: " + picture.getAbsolutePath());
        printTexts(root);
    }

    private void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Shown views with empty text print their hint in brackets; views that have neither
            // are skipped.
            if (text.length() > 0 || hint != null) {
                System.out.println("  " + (text.length() > 0 ? text : "[" + hint + "]"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
