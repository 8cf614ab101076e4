/*
 * Lists Wi-Fi networks from the server, lets the user pick one network and then one of its units,
 * and buys a card either through a server request or a hashed SMS. All server calls are
 * asynchronous `ServerRequestTask`s whose results come back to `onResponse`, which dispatches on
 * the action string. The "all", favourite, nearby and search views all request the same endpoint
 * with an empty `networks` value, and `showNetworks` filters the rows on the client. The current
 * selection lives in the `selected*` fields, which option clicks set and list reloads clear.
 * Favourites are stored as one comma-separated id string under `favNetIdsKey`.
 */
package galnotia.yemoney.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import galnotia.yemoney.OperationActivity;
import galnotia.yemoney.R;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.SmsSender;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KabinaWifi extends AppCompatActivity implements ResponseListener {
    /**
     * Sent as `isserver` by `fetchNetworks` and `fetchUnits`, which reset it to "0" right after
     * reading it, so a "1" set by `refreshMyData` affects only the next request.
     */
    private String isServer = "0";

    private LinearLayout parentLayout;

    private Button allButton;
    private Button favButton;
    private Button nearbyButton;
    private LinearLayout unitsLayout;

    private LinearLayout netsLayout;
    private EditText mobileField;
    private EditText searchField;
    /**
     * Highlight colour for a selected option; `initViews` overwrites it from `colorBackMain` as an
     * "#aarrggbb" string.
     */
    private String backColor = "#01939f";
    private TextView telNameLabel;
    private LocalDatabase dbHelper;

    /**
     * Empty string means "nothing selected". `addOpNew` and `addOpNewSms` refuse to proceed while
     * either id is empty.
     */
    private String selectedNetId = "";
    private String selectedUnitId = "";
    private String pendingNetId = "";

    private String selectedNetName = "";
    private String selectedUnitName = "";
    private String selectedPrice = "";


    /**
     * Builds one tappable row for either list, with `type` "nets" or "units". Selection is tracked
     * through the view tag. A first tap records `id`, `name` and `price` in the matching fields
     * and marks the row through `createOptionView`. A tap on a row whose tag contains "selected"
     * clears those fields and unmarks it.
     */
    public TextView buildOption(final String name, final String id, final String type, final String price) {
        final TextView option = new TextView(this);
        option.setText(name);
        option.setPadding(20, 20, 20, 20);
        option.setTextSize(18);
        option.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        option.setTextColor(ContextCompat.getColor(this, R.color.black));
        // This initial tag never contains "selected" unless the name does, so a new row starts
        // unselected.
        option.setTag(id + "_" + name);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(4, 4, 4, 4);

        option.setLayoutParams(layoutParams);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // `createOptionView` sets the tag to "_selected" and the reset methods set it to
                // "", so only that marker decides whether this tap is a deselect.
                if (option.getTag().toString().contains("selected")) {

                    if (type.equals("nets")) {
                        selectedNetId = "";
                        selectedNetName = "";

                    } else if (type.equals("units")) {
                        selectedUnitId = "";
                        selectedUnitName = "";
                        selectedPrice = "";
                    }
                    resetOption(option);
                } else {
                    if (type.equals("nets")) {
                        selectedNetId = id;
                        selectedNetName = name;
                    } else if (type.equals("units")) {
                        selectedUnitId = id;
                        selectedUnitName = name;
                        selectedPrice = price;
                    }

                    // The fields are written before `createOptionView` runs, because it reads
                    // `selectedNetId` to fetch that network's units.
                    createOptionView(option, type, name, id);
                }
            }
        });
        return option;
    }

    /**
     * Splits a name into words on hyphen, space, underscore, dot, hash, ampersand, comma,
     * exclamation mark, parentheses, at sign, percent and asterisk. For example, "Net-Home 5G"
     * gives ["Net", "Home", "5G"]. Runs of separators leave empty strings, which `anyWordMatches`
     * drops because they are shorter than four characters.
     */
    public ArrayList<String> splitWords(String input) {
        ArrayList<String> words = new ArrayList<String>();
        String[] split = input.split("-| |_|\\.|#|$|&|,|!|\\)|\\(|@|%|\\*");
        for (String w : split) {
            words.add(w);
        }

        return words;
    }

    /**
     * Paints all three tabs in the primary colour with white text, then inverts the chosen tab to
     * white with black text.
     */
    public void highlightTab(Button selectedTab) {

        int primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        // `toHexString` of an opaque colour gives eight hex digits, so `parseColor` reads it as
        // "#aarrggbb". For example, 0xFF01939F becomes "#ff01939f".
        String colorHex = "#" + Integer.toHexString(primaryColor);
        allButton.setBackgroundColor(Color.parseColor(colorHex));
        favButton.setBackgroundColor(Color.parseColor(colorHex));
        nearbyButton.setBackgroundColor(Color.parseColor(colorHex));

        allButton.setTextColor(Color.parseColor("#ffffff"));
        favButton.setTextColor(Color.parseColor("#ffffff"));
        nearbyButton.setTextColor(Color.parseColor("#ffffff"));

        selectedTab.setBackgroundColor(Color.parseColor("#ffffff"));
        selectedTab.setTextColor(Color.parseColor("#000000"));

    }

    /**
     * Unmarks every TextView in the group, which keeps at most one marked row per list before
     * `createOptionView` highlights the new one.
     */
    public void resetChildren(LinearLayout parentLayout) {
        int childCount = parentLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = parentLayout.getChildAt(i);

            if (childView instanceof TextView) {
                TextView textView = (TextView) childView;
                // Reset the option's style
                resetOptionInGroup(textView, parentLayout.getId() + "");
            }
        }
    }

    /**
     * Restores the unselected colours and clears the tag, so the next tap on this row selects it
     * again.
     */
    public void resetOption(TextView option) {
        option.setTextColor(ContextCompat.getColor(this, R.color.black));
        option.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        String tag = option.getTag().toString();
        // After this the row's original "id_name" tag is gone. Only the "selected" marker is read
        // from tags in this class.
        option.setTag("");

    }

    public void resetOptionInGroup(TextView option, String parentId) {
        option.setTextColor(ContextCompat.getColor(this, R.color.black));
        option.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        option.setTag("");

    }

    /**
     * Marks `option` as the only selected row in its list. For a network it also requests that
     * network's units, whose reply rebuilds `unitsLayout` through `showUnits`. It then attaches
     * the favourites menu, so long-press works only on a network that has been selected at least
     * once.
     */
    public void createOptionView(final TextView option, final String type, final String name, final String id) {
        if (type.equals("nets")) {
            resetChildren(netsLayout);
            // Passes `selectedNetId`, which the caller has just set to this row's id.
            fetchUnits(selectedNetId);
            // Set up an onLongClick listener for the child view
            option.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showFavDialog(name, id);
                    // The long click is consumed: no click follows it to deselect the network.
                    return true;
                }
            });
        }
        if (type.equals("units")) {
            resetChildren(unitsLayout);
        }


        // Colours are applied after `resetChildren`, which would otherwise repaint this row white
        // as well.
        option.setTextColor(ContextCompat.getColor(this, R.color.white));
        option.setBackgroundColor(Color.parseColor(backColor));


        String tag = option.getTag().toString();
        option.setTag("_selected");
    }

    /**
     * The extra parameters of the latest response. `showNetworks` and `showUnits` read element 0
     * to decide whether to cache the rows locally.
     */
    private String[] requestArgs;

    /**
     * Handles every server reply. The JSON must contain both "success" and "error", or `getString`
     * throws and the read-error toast is shown. An empty "error" means success, and the data goes
     * to the handler matching `action`. A non-empty "error" is toasted for every action, and for
     * "addeditop" it is also shown in an alert. Any exception thrown while the lists are being
     * built is caught here too and reported as a read error.
     */
    @Override
    public void onResponse(String result, String action, String... additionalParams) {
        String msg = "";
        requestArgs = additionalParams;
        try {
            JSONObject jsonObject = new JSONObject(result);
            String success = jsonObject.getString("success");
            msg = jsonObject.getString("error");
            // The checks below use independent `if`s, but `action` equals at most one of the
            // strings, so only one branch runs.
            if (msg.equals("")) {
                if (action.equals("getnetworks")) {
                    ArrayList<HashMap<String, String>> data = AppUtils.parseDataArray(jsonObject);
                    showNetworks(data, "");
                }

                if (action.equals("getnetworksfav")) {
                    ArrayList<HashMap<String, String>> data = AppUtils.parseDataArray(jsonObject);
                    showNetworks(data, "fav");
                }

                if (action.equals("getnetworksnear")) {
                    ArrayList<HashMap<String, String>> data = AppUtils.parseDataArray(jsonObject);
                    showNetworks(data, "near");
                }
                if (action.equals("getnetworkssearch")) {
                    ArrayList<HashMap<String, String>> data = AppUtils.parseDataArray(jsonObject);
                    showNetworks(data, "search");
                }
                if (action.equals("getwifiunits")) {
                    ArrayList<HashMap<String, String>> data = AppUtils.parseDataArray(jsonObject);
                    showUnits(data);
                }
                // On a successful purchase the server's "success" text is shown in a dialog that
                // can be copied or shared. The phone field is cleared and the bought network is
                // added to favourites.
                if (action.equals("addeditop")) {
                    showNoteDialog(success);
                    mobileField.setText("");
                    saveFavorite(selectedNetId);
                }
            } else if (action.equals("addeditop")) {
                AppUtils.showAlert(KabinaWifi.this, "", msg);
            }
        } catch (Exception exc) {
            msg = "خطأ اثناء قراءة البيانات";
            exc.printStackTrace();
        }
        if (!msg.equals(""))
            Toast.makeText(KabinaWifi.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the units list from the server rows. When the first response parameter is "0", the
     * rows also replace the local `wifiUnitsAction` table. An empty or null list only shows a
     * toast and keeps the current units on screen.
     */
    public void showUnits(ArrayList<HashMap<String, String>> data) {
        if (data != null && data.size() > 0) {
            if (data.size() > 0) {
                if (requestArgs != null) {
                    if (requestArgs[0].equals("0")) {
                        dbHelper.replaceRows(dbHelper.wifiUnitsAction, data);
                        dbHelper.close();
                    }

                }
            }

            // Clears the unit selection because the rows being replaced are the ones that held it.
            selectedUnitName = "";
            selectedUnitId = "";

            unitsLayout.removeAllViews();
            // Walks the list from the end, so the last server row is shown first. For example,
            // rows [A, B, C] appear as C, B, A.
            for (int i = data.size() - 1; i >= 0; i--) {
                HashMap<String, String> dataItem = data.get(i);
                String name = dataItem.get("name");
                String id = dataItem.get("id");
                unitsLayout.addView(buildOption(name, id, "units", dataItem.get("price")));
            }

        } else {
            Toast.makeText(this, "لم يتم العثور على فئات في هذه الشبكة", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the network list, clearing both selections first, and filters the rows by `type`.
     * With "" every row is kept. With "fav" only stored favourite ids are kept. With "search" only
     * rows passing `matchesSearch` are kept. With "near" only rows sharing a word with a visible
     * SSID are kept. Rows are added in reverse server order, and the label is "id-name", for
     * example "12-Home".
     */
    public void showNetworks(ArrayList<HashMap<String, String>> data, String type) {
        if (data != null && data.size() > 0) {
            if (data.size() > 0) {
                // Caches the unfiltered server rows in the `networksAction` table before any
                // filtering.
                if (requestArgs != null) {
                    if (requestArgs[0].equals("0")) {
                        dbHelper.replaceRows(dbHelper.networksAction, data);
                        dbHelper.close();
                    }
                }
            }


            selectedUnitName = "";
            selectedNetName = "";

            selectedUnitId = "";
            selectedNetId = "";
            netsLayout.removeAllViews();

            // Read once before the loop so the stored favourites string is parsed only once per
            // rebuild.
            ArrayList<String> favIds = getFavIds();

            for (int i = data.size() - 1; i >= 0; i--) {
                HashMap<String, String> dataItem = data.get(i);
                // Search matching runs on this "id-name" label, so a text search also matches
                // digits inside the id part.
                String name = dataItem.get("id") + "-" + dataItem.get("name");
                String id = dataItem.get("id");

                if (type.equals("fav")) {
                    if (!favIds.contains(id))
                        continue;
                }
                if (type.equals("search")) {
                    // The search text is read at response time. If the field was emptied
                    // meanwhile, every row is rejected here, and the emptying itself has already
                    // requested the full list.
                    if (!matchesSearch(name, id))
                        continue;
                }
                if (type.equals("near")) {
                    // Runs a fresh scan-result read for every row in the loop.
                    ArrayList<String> wifiWords = currentWifiWords();
                    ArrayList<String> netWords = splitWords(dataItem.get("name"));
                    if (!anyWordMatches(wifiWords, netWords)) {
                        continue;
                    }
                }

                netsLayout.addView(buildOption(name, id, "nets", ""));
            }
        } else {
            Toast.makeText(this, "لم يتم العثور على شبكات ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With a digits-only query, the id must equal the query exactly, so "12" matches id 12 but not
     * 123. Any other query is a case-sensitive substring test on the "id-name" text. An empty
     * query matches nothing.
     */
    public boolean matchesSearch(String text, String id) {

        String search = searchField.getText().toString();
        if (search.length() > 0) {
            if (search.length() > 0) {
                if (AppUtils.isDigits(search)) {
                    if (id.equals(search))
                        return true;
                } else {
                    if (text.contains(search))
                        return true;
                }
            }

        }
        return false;
    }

    /**
     * True when any network-name word of four or more characters, other than the two listed
     * generic words for "network", appears exactly among the SSID words. For example, "Net-Home"
     * against SSID "Home_5G" matches on "Home".
     */
    public boolean anyWordMatches(ArrayList<String> wifiWords, ArrayList<String> netWords) {
        for (String word : netWords) {
            if (word.length() < 4 || word.equals("شبكه") || word.equals("شبكة")) continue;
            if (wifiWords.contains(word))
                return true;
        }
        return false;
    }

    /**
     * Button handler for buying over the network. It needs both a network and a unit selected,
     * asks for confirmation showing the name, unit and price, and then posts the order. The reply
     * arrives in `onResponse` as "addeditop". The phone field is sent as typed, even if it is
     * empty.
     */
    public void addOpNew(View v) {
        final Button sender = (Button) v;
        if (selectedNetId.equals("")) {
            AppUtils.showAlert(KabinaWifi.this, "", "من فضلك اختر شبكة الواي فاي");
            return;
        }
        if (selectedUnitId.equals("")) {
            AppUtils.showAlert(KabinaWifi.this, "", "من فضلك اختر الفئة ");
            return;
        }

        // `AlertDialog.Builder.setIcon` replaces any earlier icon, so the system alert icon set
        // last is the one shown.
        new AlertDialog.Builder(this).setTitle("شراء كرت واي فاي")
                .setMessage("الشبكة: " + selectedNetName + "\n" + "الفئة: " + selectedUnitName + "\n" + "المبلغ: " + selectedPrice + "\n" + "هل توافق؟")
                .setIcon(R.drawable.ic_warning).setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The phone number is read when the user confirms, not when the dialog
                        // opens.
                        String tel = mobileField.getText().toString();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("tel", tel);
                        params.put("wifiunit", selectedUnitId);
                        params.put("wifinetwork", selectedNetId);
                        params.put("kabinawifi", "kabinawifi");

                        String[] connDetails = AppUtils.makePair("android/addEditOp", "POST");
                        ServerRequestTask requestTask = new ServerRequestTask(KabinaWifi.this, params, null, null, "addeditop");
                        requestTask.listener = KabinaWifi.this;
                        requestTask.execute(connDetails);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Same checks and confirmation as `addOpNew`, but the order is sent as an SMS instead of a
     * server request, so no reply reaches `onResponse`.
     */
    public void addOpNewSms(View v) {
        final Button sender = (Button) v;
        if (selectedNetId.equals("")) {
            AppUtils.showAlert(KabinaWifi.this, "", "من فضلك اختر شبكة الواي فاي");
            return;
        }
        if (selectedUnitId.equals("")) {
            AppUtils.showAlert(KabinaWifi.this, "", "من فضلك اختر الفئة ");
            return;
        }

        new AlertDialog.Builder(this).setTitle("شراء كرت واي فاي")
                .setMessage("الشبكة: " + selectedNetName + "\n" + "الفئة: " + selectedUnitName + "\n" + "المبلغ: " + selectedPrice + "\n" + "هل توافق؟")
                .setIcon(R.drawable.ic_warning).setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String tel = mobileField.getText().toString();

                        // Unix time in seconds. It is both sent in the message and mixed into the
                        // hash.
                        long timeNow = System.currentTimeMillis();
                        String utime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(timeNow));
                        String token = (String) AppUtils.getClientInfo(KabinaWifi.this).get("token");
                        // MD5 over seconds, then client token, then phone, in that order. For
                        // example, utime "1700000000", token "t" and tel "77" hash the string
                        // "1700000000t77".
                        String hashed = AppUtils.md5(utime + token + tel);
                        // Network and unit ids joined by a hyphen. For example, network 12 and
                        // unit 5 give "12-5".
                        String units = selectedNetId + "-" + selectedUnitId;
                        // Create the message
                        String message = "#L@" + hashed + "@" + utime + "@" + tel + "@0@" + units + "@F@N";

                        // Send the message
                        SmsSender smsSender = new SmsSender();
                        Toast.makeText(KabinaWifi.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                        // The toast is shown before sending so the user gets feedback whatever the
                        // sender does.
                        smsSender.sendSms(KabinaWifi.this, message);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Tab handler. It highlights "all" and reloads the unfiltered list.
     */
    public void allnets(View v) {
        highlightTab(allButton);
        fetchNetworks("");
    }

    /**
     * The `networks` argument is passed straight through as the "networks" parameter. Every caller
     * in this class passes "".
     */
    public void fetchNetworks(String networks) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("networks", networks);
        params.put("isserver", isServer);
        // Reset straight after use so only one request carries a server-refresh flag.
        isServer = "0";
        String[] connDetails = AppUtils.makePair("android/getWifiNetworks", "POST");
        ServerRequestTask requestTask = new ServerRequestTask(KabinaWifi.this, params, null, null, "getnetworks");
        requestTask.listener = KabinaWifi.this;
        requestTask.execute(connDetails);
    }

    /**
     * Offers "add" and "remove" for a network that is not yet a favourite, and only "remove" for
     * one that already is. Because the array length changes, position 0 means add in the two-item
     * menu and remove in the one-item menu.
     */
    public void showFavDialog(final String title, final String id) {
        String[] options = {"أضف للمفضلة", "حذف من المفضلة"};

        ArrayList<String> favIds = getFavIds();
        if (favIds.contains(id)) {
            options = new String[]{"حذف من المفضلة"};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        final String[] finalOptions = options;
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                // Handle the selected option
                switch (position) {
                    case 0:
                        if (finalOptions.length == 2)
                            addFavorite(id);
                        else if (finalOptions.length == 1) {
                            removeFavorite(id);
                        }
                        break;
                    case 1:
                        if (finalOptions.length == 2) {
                            removeFavorite(id);
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = builder.show();
    }

    /**
     * Same request as `fetchNetworks`, but tagged "getnetworksfav", so the reply is filtered down
     * to favourites. It always sends "0" and also resets `isServer`.
     */
    public void fetchFavNetworks(String networks) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("networks", networks);
        params.put("isserver", "0");
        isServer = "0";
        String[] connDetails = AppUtils.makePair("android/getWifiNetworks", "POST");
        ServerRequestTask requestTask = new ServerRequestTask(KabinaWifi.this, params, null, null, "getnetworksfav");
        requestTask.listener = KabinaWifi.this;
        requestTask.execute(connDetails);

    }

    /**
     * Tagged "getnetworksnear" so the reply is filtered against SSIDs from the current Wi-Fi scan.
     */
    public void fetchNearNetworks(String networks) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("networks", networks);
        params.put("isserver", "0");
        isServer = "0";
        String[] connDetails = AppUtils.makePair("android/getWifiNetworks", "POST");
        ServerRequestTask requestTask = new ServerRequestTask(KabinaWifi.this, params, null, null, "getnetworksnear");
        requestTask.listener = KabinaWifi.this;
        requestTask.execute(connDetails);

    }

    /**
     * Tagged "getnetworkssearch". The search text is not sent; filtering uses the field's content
     * when the reply arrives.
     */
    public void searchNetworks(String networks) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("networks", networks);
        params.put("isserver", "0");
        isServer = "0";
        String[] connDetails = AppUtils.makePair("android/getWifiNetworks", "POST");
        ServerRequestTask requestTask = new ServerRequestTask(KabinaWifi.this, params, null, null, "getnetworkssearch");
        requestTask.listener = KabinaWifi.this;
        requestTask.execute(connDetails);

    }

    /**
     * Requests the units of one network. `refreshMyData` calls it with an empty id.
     */
    public void fetchUnits(String netId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("wifinetwork", netId);
        String[] connDetails = AppUtils.makePair("android/getWifiUnits", "POST");
        ServerRequestTask requestTask = new ServerRequestTask(KabinaWifi.this, params, null, null, "getwifiunits");
        requestTask.listener = KabinaWifi.this;
        requestTask.execute(connDetails);

    }

    public void favnets(View v) {
        highlightTab(favButton);
        fetchFavNetworks("");
    }

    /**
     * Appends `netId` to the stored list unless it is already there. If the stored string is
     * non-empty but yields no valid ids, such as "0", it is replaced by `netId` alone.
     */
    public void saveFavorite(String netId) {
        String favId = AppUtils.getValue(this, favNetIdsKey);
        if (favId.equals(""))
            AppUtils.saveValue(this, favNetIdsKey, netId);
        else {
            ArrayList<String> favIds = getFavIds();
            if (favIds.size() > 0) {
                if (!favIds.contains(netId)) {
                    AppUtils.saveValue(this, favNetIdsKey, favId + "," + netId);
                }
            } else AppUtils.saveValue(this, favNetIdsKey, netId);
        }
    }

    /**
     * Preference key holding the comma-separated favourite network ids, for example "12,7".
     */
    private String favNetIdsKey = "fav_net_ids";

    /**
     * Opens the phone-number picker only if the contacts permission check passes. Request code
     * 1000 is matched in `onActivityResult`.
     */
    public void gotoContacts(View view) {
        if (!AppUtils.checkContactsPermission(this)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 1000);
    }

    /**
     * Opens `OperationActivity` with a fixed operation id, title and field list. The empty service
     * type, price and detail extras are passed as they are.
     */
    public void gotowifi(View view) {
        Intent intent = new Intent();
        intent.putExtra("op_id", "150");
        intent.putExtra("op_name", "اضف شبكتك مجاناَ");
        intent.putExtra("op_fields", "name_c,tel,photo_reg,address,txt_notes");
        intent.putExtra("servtype", "");
        intent.putExtra("opprice", "");
        intent.putExtra("op_detail", "");

        intent.setClass(KabinaWifi.this, OperationActivity.class);
        startActivity(intent);
    }

    /**
     * Saves the list again with `netId` added. Rejoining the parsed list also drops entries that
     * `getFavIds` filters out, such as "0". The user gets an alert whether the id was added or
     * already present.
     */
    public void addFavorite(String netId) {
        boolean exists = false;
        ArrayList<String> favoritePlaces = getFavIds();
        for (String pid : favoritePlaces) {
            if (pid.equals(netId)) {
                exists = true;
                break;
            }
        }
        String message = "";
        if (!exists) {
            favoritePlaces.add(netId);
            message = "تم اضافة الشبكة إلى قائمة الشبكات المفضلة لديك";
            String ids = TextUtils.join(",", favoritePlaces);
            AppUtils.saveValue(this, favNetIdsKey, ids);
        } else {
            message = "الشبكة موجودة مسبقاً في قائمة الشبكات المفضلة لديك";
        }
        AppUtils.showAlert(KabinaWifi.this, "", message);


    }

    /**
     * Rewrites the stored list without `netId` and alerts the user. An empty result is stored as
     * "", which `getFavIds` reads back as no favourites.
     */
    public void removeFavorite(String netId) {
        String message = "";
        ArrayList<String> favoritePlaces = getFavIds();
        if (favoritePlaces.size() > 0) {

            if (favoritePlaces.contains(netId)) {
                ArrayList<String> newFavs = new ArrayList<String>();
                for (String fid : favoritePlaces) {
                    if (!fid.equals(netId)) {
                        newFavs.add(fid);
                    }
                }
                message = "تم حذف الشبكة من قائمة الشبكات المفضلة لديك";
                String ids = TextUtils.join(",", newFavs);
                AppUtils.saveValue(this, favNetIdsKey, ids);
            } else {
                message = "الشبكة غير موجودة في قائمة الشبكات المفضلة لديك";
            }
        } else {
            message = "الشبكة غير موجودة في قائمة الشبكات المفضلة لديك";
        }
        AppUtils.showAlert(KabinaWifi.this, "", message);
    }

    /**
     * Shows `text` in a custom dialog with close, copy and share buttons. `text` is also used as
     * the clipboard label.
     */
    public void showNoteDialog(final String text) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_popup_note_two, null);
        TextView txt = (TextView) dialogView.findViewById(R.id.txtnotepopup);
        txt.setText(text);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogView);

        AlertDialog CusmDialog = dialogBuilder.create();
        // The close button dismisses this shown instance, which is a different object from the one
        // returned by `create()` above.
        final AlertDialog dialog = dialogBuilder.show();
        Button popup_btnsend = (Button) dialogView.findViewById(R.id.btnclose);
        popup_btnsend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btncopy = (Button) dialogView.findViewById(R.id.btncopy);
        btncopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Clipboard failures are swallowed, so the "copied" toast appears only when
                    // copying succeeds.
                    ClipData clip = ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(KabinaWifi.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception exc) {

                }

            }
        });
        Button btnshare = (Button) dialogView.findViewById(R.id.btnsend);
        btnshare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);


            }
        });

    }

    /**
     * Collects the words of every SSID in the scan results, split the same way as `splitWords`.
     * Duplicates and empty strings are kept, which only matters for the `contains` checks in
     * `anyWordMatches`.
     */
    public ArrayList<String> currentWifiWords() {
        List<ScanResult> wifiNetworks = AppUtils.getWifiScanResults(this);

        ArrayList<String> words = new ArrayList<String>();
        for (ScanResult w : wifiNetworks) {
            String[] split = w.SSID.split("-| |_|\\.|#|$|&|,|!|\\)|\\(|@|%|\\*");
            for (String ss : split) {
                words.add(ss);
            }
        }

        return words;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * Views must be bound before the first fetch, because the reply rebuilds `netsLayout` and
     * `highlightTab` needs the tab buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kabina_wifi);
        initViews();
        fetchNetworks("");
        highlightTab(allButton);
    }

    /**
     * Binds the views, opens the local database used for caching, and hooks the search field.
     */
    public void initViews() {
        AppUtils.setupSyncActionBar(this, "كبينة الواي فاي", "kabinawifi");
        dbHelper = new LocalDatabase(this);
        parentLayout = (LinearLayout) findViewById(R.id.linparent);

        allButton = (Button) findViewById(R.id.btnall);
        favButton = (Button) findViewById(R.id.btnfav);
        nearbyButton = (Button) findViewById(R.id.btnnearb);
        unitsLayout = (LinearLayout) findViewById(R.id.linunits);
        netsLayout = (LinearLayout) findViewById(R.id.linnets);

        mobileField = (EditText) findViewById(R.id.mobile);
        searchField = (EditText) findViewById(R.id.fieldsearch);
        // Uses the same "#aarrggbb" conversion as `highlightTab`.
        backColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorBackMain));

        telNameLabel = (TextView) findViewById(R.id.telname);


        // Every keystroke sends a request. A non-empty query fetches rows to be filtered by
        // `matchesSearch`, while an empty one reloads the full list. The highlighted tab is not
        // changed.
        searchField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                String search = searchField.getText().toString();
                if (search.length() > 0) {
                    searchNetworks("");
                } else {
                    fetchNetworks("");
                }
            }

            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
                // this is before the text changes...
            }

            public void afterTextChanged(Editable c) {
                // this is after the text has changed...
            }
        });
    }

    /**
     * Parses the stored favourites string into ids, skipping empty entries and "0" and keeping
     * only digit strings. For example, "12,,0,7" gives ["12", "7"].
     */
    public ArrayList<String> getFavIds() {
        String favId = AppUtils.getValue(this, favNetIdsKey);
        String[] favSplit = favId.split(",");
        ArrayList<String> favIds = new ArrayList<String>();
        for (String fid : favSplit) {
            if (fid.equals("") || fid.equals("0"))
                continue;
            if (AppUtils.isDigits(fid))
                favIds.add(fid);
        }
        return favIds;
    }


    /**
     * Tab handler. It highlights "nearby" and loads networks to be matched against the current
     * scan.
     */
    public void nearbnets(View v) {
        highlightTab(nearbyButton);
        fetchNearNetworks("");

    }


    /**
     * Handles the contact picker result. It reads the picked phone number from the first cursor
     * row, normalises it into the phone field, and shows the matching contact name.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (1000):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    c.moveToFirst();
                    String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Removes dashes, parentheses and spaces, and both forms of the country
                    // prefix, wherever they occur. For example, "+967 (77) 1-2" becomes "7712".
                    number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
                    mobileField.setText(number);
                    String contactName = AppUtils.getContactName(number, "", KabinaWifi.this);
                    telNameLabel.setText(contactName);
                }
                break;

        }
    }


    /**
     * Requests both networks and units with the server-refresh flag on. The flag is set again
     * before `fetchUnits` because `fetchNetworks` resets it to "0".
     */
    public void refreshMyData() {
        isServer = "1";
        fetchNetworks("");
        isServer = "1";
        fetchUnits("");

    }
}
