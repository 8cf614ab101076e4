/*
 * Reacts to the app's task being swiped out of recents: if the stored "isauto_logout" value is
 * "1", it wipes the "name_shared" preferences, shows a toast and logs out, then stops itself.
 */
package galnotia.yemoney.settings;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

import galnotia.yemoney.network.AppUtils;

public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if(AppUtils.getValue(OnClearFromRecentService.this,"isauto_logout").equals("1")){
            // This also reassigns the shared static AppUtils.prefs.
            AppUtils.prefs = getSharedPreferences("name_shared", MODE_PRIVATE);
            SharedPreferences.Editor editor = AppUtils.prefs.edit();
            editor.clear();
            editor.apply();
            Toast.makeText(this, "تم الخروج!", Toast.LENGTH_SHORT).show();
            AppUtils.logout(OnClearFromRecentService.this);
        }
        // Stops the service on both branches.
        stopSelf();

    }
}
