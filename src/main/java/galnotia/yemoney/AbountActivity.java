/*
 * Shows the about screen: the app name with the installed version name, and the customer's place
 * details built from stored values, or a placeholder layout when no customer name has been saved.
 * A button handler opens PlaceActivity.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;

public class AbountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abount);
        setTitle("حول التطبيق");
        String version = "";
        // A failed package lookup is ignored, which leaves version empty, so the label ends with
        // the version prefix alone.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        ((TextView) findViewById(R.id.txtappversion)).setText(getString(R.string.app_name) + "\nالإصدار: " + version);

        String name = AppUtils.getValue(this, "customer_name");
        // Only the stored name decides between the placeholder and the details; address, phone and
        // note are appended even when they are empty.
        if (name.equals("")) {
            findViewById(R.id.layoutnoplace).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.txtplace)).setText(name
                    + "\nالعنوان: " + AppUtils.getValue(this, "customer_address")
                    + "\nالهاتف: " + AppUtils.getValue(this, "customer_tel")
                    + "\n" + AppUtils.getValue(this, "customer_note"));
        }
    }

    public void openPlaces(View view) {
        Intent i = new Intent();
        i.setClass(this, PlaceActivity.class);
        startActivity(i);
    }
}
