/*
 * Robolectric check of the splash screen: on create it shows a logo running a scale animation with
 * the action bar hidden, and it finishes between 3.9 and 4.1 seconds later.
 */
package galnotia.yemoney;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void splashShowsTheZoomingLogoThenFinishesAfterFourSeconds() {
        // Only create() is run, which is enough for the image, its animation and the delayed
        // finish to be set up.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).create().get();

        ImageView logo = activity.findViewById(R.id.img);
        assertNotNull(logo.getDrawable());
        assertTrue(logo.getAnimation() instanceof ScaleAnimation);
        assertFalse(activity.getSupportActionBar().isShowing());

        // 3900 ms is just under four seconds, and the next 200 ms pass it. Together they pin the
        // finish to that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }
}
