/*
 * Shows a splash screen: it inflates the start layout, hides the action bar, plays a zoom-out
 * animation on the logo and closes itself after four seconds through a countdown timer.
 */
package galnotia.yemoney;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // This field must be set here, before the animation is started on it further down.
        logoImage=this.findViewById(R.id.img);
        this.getSupportActionBar().hide();

        // The ten-second tick interval is longer than the four-second run.
        new CountDownTimer(1000 * 4, 1000 * 10) {
            public void onTick(long millisUntilFinished) {
                // not in use
            }

            public void onFinish() {
                finish();
            }
        }.start();

        Animation zoomOutAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),
                R.anim.zoom_out);

        logoImage.startAnimation(zoomOutAnimation);
    }

    private ImageView logoImage;
}
