/*
 * Shows stored customer information and terms to a logged-in user, or a placeholder layout when
 * both stored values are empty; a button opens PlaceActivity. Users who are not logged in are sent
 * to LoginActivity and the screen closes.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle("معلومات");
        if (!AppUtils.isLoggedIn(this)) {
            Intent i = new Intent();
            i.setClass(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
            return;
        }
        String info = AppUtils.getValue(this, "customer_info");
        String terms = AppUtils.getValue(this, "customer_terms");
        // The placeholder appears only when both are empty; otherwise info is set even if empty,
        // and the terms get a heading only when present.
        if (info.equals("") && terms.equals("")) {
            findViewById(R.id.layoutnoplace).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.txtinfo)).setText(info);
            if (!terms.equals("")) ((TextView) findViewById(R.id.txtterms)).setText("الشروط والاحكام:\n" + terms);
        }
    }

    public void openPlaces(View view) {
        Intent i = new Intent();
        i.setClass(this, PlaceActivity.class);
        startActivity(i);
    }
}
