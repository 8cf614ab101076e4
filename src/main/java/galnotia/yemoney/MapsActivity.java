/*
 * Shows a map with the client's own position as a red marker and other fetched locations as
 * primary markers. onCreate checks the location permissions first and finishes the activity if any
 * is missing. Otherwise it creates the local database and asks the map fragment for the map
 * asynchronously. onMapReady places the own marker from stored coordinates, moves the camera there
 * and calls loadLocations. That request answers through onResponse, which parses the data array
 * and passes it to showLocations; serverFlag is sent once as "isserver" and then reset to "0".
 */
package galnotia.yemoney;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, ResponseListener {

    /**
     * Set in onMapReady, and loadLocations is first started from there, so the first response's
     * markers are added after this is assigned.
     */
    private GoogleMap map;
    private LocalDatabase db;
    /**
     * Sent as the "isserver" parameter; loadLocations reads it and resets it to "0", so a "1" set
     * by refreshMyData applies to one request only.
     */
    private String serverFlag = "0";
    /**
     * Extra values passed to the last onResponse; when the first one is "0", showLocations writes
     * the fetched rows to the local database.
     */
    private String[] taskArgs;

    /**
     * For a non-empty list, it optionally caches the rows and then adds one marker per row,
     * skipping the row whose id equals the client's own client_id. The if on that check governs
     * the whole try block, so a row with an unparsable coordinate (e.g. longitude "abc" throws
     * NumberFormatException) gets no marker while the loop goes on. A null or empty list only
     * shows a toast.
     */
    private void showLocations(ArrayList<HashMap<String, String>> locations) {
        if (locations != null && locations.size() > 0) {
            if (taskArgs != null && taskArgs[0].equals("0")) {
                db.replaceRows("getlocations", locations);
                db.close();
            }

            for (int i = 0; i < locations.size(); i++) {
                // the current client's own location is not shown as an agent marker
                if (!locations.get(i).get("id").equals(AppUtils.getClientInfo(MapsActivity.this).get("client_id")))
                try {
                    // Parsing happens inside the try, so one bad coordinate skips only this row's
                    // marker.
                    Double lng = Double.parseDouble(locations.get(i).get("longitude"));
                    Double lat = Double.parseDouble(locations.get(i).get("latitude"));

                    LatLng latLng = new LatLng(lat, lng);

                    // Prefixing with "" turns a missing name into the text "null" instead of a
                    // null title.
                    MarkerOptions mapMarkerOptions = new MarkerOptions()
                            .position(latLng)
                            .title("" + locations.get(i).get("name_f"))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_primary));

                    // The map keeps at most one info window open, so after the loop the last added
                    // marker's window is the one visible.
                    map.addMarker(mapMarkerOptions).showInfoWindow();

                } catch (Exception ignored) {
                }

            }

        } else {
            Toast.makeText(MapsActivity.this, "\u0644\u0645 \u064a\u062a\u0645 \u0627\u0644\u0639\u062b\u0648\u0631 \u0639\u0644\u0649 \u0628\u064a\u0627\u0646\u0627\u062a", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects every location permission not yet granted and requests them together with request
     * code 1, returning false if any was missing. The request's outcome arrives later, so onCreate
     * treats false as a reason to finish; true is returned only when both were already granted.
     */
    private boolean checkLocationPermission() {
        int permissionLocationFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionLocationCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionLocationCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionLocationFine != PackageManager.PERMISSION_GRANTED) {
            // The explanatory alert appears only when fine location is missing, just before it is
            // added to the request.
            AppUtils.showAlert(MapsActivity.this, "\u0627\u0630\u0648\u0646\u0627\u062a", "\u064a\u062a\u0637\u0644\u0628 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u062e\u0627\u0635 \u0628\u0643\u060c \u0648\u0630\u0627\u0644\u0643 \u0644\u0627\u062c\u0631\u0627\u0621\u062a \u0627\u0645\u0646\u064a\u0629 \u0627\u0636\u0627\u0641\u064a\u0629 \u0644\u0644\u0646\u0638\u0627\u0645\u060c \u0648\u0627\u064a\u0636\u0627 \u0644\u062a\u0642\u062f\u064a\u0645 \u062e\u062f\u0645\u0627\u062a \u0627\u0641\u0636\u0644 \u0644\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u064a\u0646\u060c (\u0639\u0644\u0649 \u0633\u0628\u064a\u0644 \u0627\u0644\u0645\u062b\u0627\u0644 \u0639\u0631\u0636 \u0627\u0642\u0631\u0628 \u0648\u0643\u064a\u0644 \u0645\u0639\u062a\u0645\u062f  \u0628\u0627\u0644\u0646\u0633\u0628\u0629 \u0644\u0644\u0645\u0633\u062a\u062e\u062f\u0645)");
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }

        return true;
    }

    /**
     * Runs on AsyncTask's thread-pool executor rather than the default serial one, so it does not
     * queue behind other AsyncTasks; the reply comes back to onResponse tagged "getlocations".
     */
    public void loadLocations() {
        final HashMap<String, String> params = new HashMap<>();


        params.put("isserver", serverFlag);
        serverFlag = "0";

        String[] urlCall = AppUtils.makePair("android/getLocations", "POST");

        ServerRequestTask requestTask = new ServerRequestTask(MapsActivity.this, params, null, null, "getlocations");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlCall);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;


        try {
            // Stored coordinates are strings; if either is missing or not numeric, the whole
            // own-marker block is skipped, but loadLocations below still runs.
            Double longitude = Double.parseDouble(AppUtils.getValue(MapsActivity.this, "longitude"));
            Double latitude = Double.parseDouble(AppUtils.getValue(MapsActivity.this, "latitude"));

            LatLng latLng = new LatLng(latitude, longitude);

            MarkerOptions mapMarkerOptions = new MarkerOptions()
                    .position(latLng)
                    .title("" + AppUtils.getClientInfo(MapsActivity.this).get("trade_name"))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));

            map.addMarker(mapMarkerOptions).showInfoWindow();

            // Only the centre moves; the current zoom level is kept.
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        } catch (Exception ignored) {
        }
        loadLocations();

    }

    @Override
    public void onResponse(String response, final String action, final String... params) {
        taskArgs = params;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Read only so that a response without a "success" key throws and ends in the catch's
            // error toast.
            jsonObject.getString("success");
            String error = jsonObject.getString("error");

            // An empty error means success; any other text is shown to the user as-is.
            if (error.equals("")) {
                if (action.equals("getlocations")) {

                    ArrayList<HashMap<String, String>> dataList = AppUtils.parseDataArray(jsonObject);

                    showLocations(dataList);

                }

            } else {
                Toast.makeText(MapsActivity.this, "" + error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            Toast.makeText(MapsActivity.this, "" + "\u062e\u0637\u0627\u0621 \u0627\u062b\u0646\u0627 \u0645\u0639\u0627\u0644\u062c\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a", Toast.LENGTH_SHORT).show();

        }
    }

    public void initViews() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // A false result means a permission request is already pending, so the activity closes and
        // the user has to reopen it after granting.
        if (!checkLocationPermission()) {
            AppUtils.showAlert(MapsActivity.this, "\u0627\u0630\u0648\u0646\u0627\u062a", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0642\u0645 \u0628\u0627\u062a\u0627\u062d\u0629 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0627\u062a \u0627\u0644\u0645\u0637\u0644\u0648\u0628\u0629 \u0644\u0644\u062a\u0637\u0628\u064a\u0642\u060c \u0645\u0646 \u062b\u0645 \u0642\u0645 \u0628\u0627\u0639\u0627\u062f\u0629 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u062c\u062f\u062f\u0627\u064b \u0628\u0639\u062f \u0627\u062a\u0627\u062d\u0629 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0627\u062a!");
            finish();
        } else {


            AppUtils.updateLocationSafely(this);

            // Created before the map request because showLocations writes to it when the response
            // arrives.
            db = new LocalDatabase(this);

            initViews();

            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The map is delivered later on the main thread through onMapReady.
            mapFragment.getMapAsync(this);

        }

    }

    /**
     * The View parameter lets it serve as a click handler; it makes the next locations request
     * carry isserver "1".
     */
    public void refreshMyData(View view) {
        serverFlag = "1";
        loadLocations();

    }

}
