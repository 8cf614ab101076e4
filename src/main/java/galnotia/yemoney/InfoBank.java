/*
 * Shows the stored bank account text to a logged-in user, or a placeholder layout when nothing is
 * stored. A button opens PlaceActivity, and users who are not logged in go to LoginActivity while
 * this screen closes.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;

public class InfoBank extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_bank);
        setTitle("حسابات البنوك");
        if (!AppUtils.isLoggedIn(this)) {
            Intent i = new Intent();
            i.setClass(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
            return;
        }
        // Nothing is requested from the server; only the locally stored value is shown.
        String bank = AppUtils.getValue(this, "customer_bank");
        if (bank.equals("")) {
            findViewById(R.id.layoutnoplace).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.txtbank)).setText(bank);
        }
    }

    public void openPlaces(View view) {
        Intent i = new Intent();
        i.setClass(this, PlaceActivity.class);
        startActivity(i);
    }
}
