/*
 * Routes a launch: users who are not logged in go to LoginActivity, others go to MainActivity with
 * this intent's extras copied and CLEAR_TOP set, and the activity finishes either way.
 * showNotePopup is a static helper that shows a note in a dialog.
 */
package galnotia.yemoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;

public class Main2Activity extends AppCompatActivity {

    public static void showNotePopup(Context context, String note, String noteId, String pathImage) {
        final Context ct = context;
        final String id = noteId;
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_popup_note, null);
        ((TextView) layout.findViewById(R.id.txtnotepopup)).setText(note);
        final AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(true).setView(layout).show();
        ((Button) layout.findViewById(R.id.btnclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Records the note as seen under "adid" plus its id, e.g. "adid12" for id 12;
                // closing the dialog by cancelling skips this.
                AppUtils.saveValue(ct, "adid" + id, "seen");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent();
        if (!AppUtils.isLoggedIn(this)) {
            i.setClass(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            i.setClass(this, MainActivity.class);
            // Copies the incoming extras so MainActivity receives them.
            i.putExtras(getIntent());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
        finish();
    }
}
