/*
 * Caches server data in a local SQLite file, with one table per action name. replaceRows takes the
 * first row's keys as the schema: ensureTable creates the table or adds missing TEXT columns, then
 * insertRows upserts each row under an "id" value copied from one of several known id keys.
 * queryJson reads a table back, builds WHERE filters from request parameters and returns a JSON
 * string with success, error and data fields. When the table is missing it returns a buildResult
 * error instead. All methods share one database handle, which openDatabase reopens before use
 * whenever it has been closed.
 */
package galnotia.yemoney.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDatabase extends SQLiteOpenHelper {
    /**
     * File name is AppUtils.folderName followed by "db".
     */
    private static String databaseName = AppUtils.folderName + "db";
    private Context context;
    /**
     * Shared handle for every method. close() closes it, and the next openDatabase call opens a
     * new one.
     */
    private SQLiteDatabase database;
    /**
     * These action strings are also used as table names: insertRows and queryJson compare
     * tableName against them.
     */
    public String groupsAction = "getgroups";
    public String opsAction = "getops";
    public String tariffTypeAction = "gettypetarif";
    public String mobileAction = "getmobile";
    public String sabaAction = "getsaba";
    public String placesAction = "getplaces";
    public String whyAction = "getwhy";
    public String mtnOffersAction = "getmtnoffers";
    public String mtnAction = "getmtn";
    public String operationsAction = "getoperations";
    public String percentAction = "getpercent";
    public String tableDataOpsAction = "tabledataops";
    public String opsMainAction = "getopsmain";
    public String dailyDataAction = "getdatadaily";
    public String notesDataAction = "getdatanotes";
    public String reportDetailAction = "reportdetail";
    public String adsAction = "getads";
    public String contactsAction = "getcontacts";
    public String networksAction = "getnetworks";
    public String wifiUnitsAction = "getwifiunits";
    public String mobileOffersAction = "getmobileoffers";
    public String currencyAction = "getcurrency";
    public String transfersAction = "gettransfers";
    public String transportAction = "gettransport";
    public String cityAction = "getcity";
    public String adslAction = "getadsl";
    public String bankServicesAction = "getbanksrvs";
    public String bankUnitsAction = "getbankunits";
    public String adslWlinerAction = "getadslwliner";
    /**
     * When true, a non-empty batch for the ops table empties that table before the rows are
     * written.
     */
    public boolean clearOpsOnSave = false;


    /**
     * Opens the database at once, so the file exists as soon as an instance is built.
     */
    public LocalDatabase(Context context) {
        super(context, databaseName, null, 1);
        this.context = context;
        openDatabase();
    }

    /**
     * Left empty because tables are created on demand by ensureTable from the keys of incoming
     * data.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Calls the empty onCreate, so an upgrade neither drops nor changes any table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Keeps the existing handle while it is open. Otherwise getWritableDatabase supplies a new
     * one.
     */
    private void openDatabase() {
        if (database != null) {
            if (database.isOpen()) {
                return;
            }
        }
        database = getWritableDatabase();
    }

    private boolean columnExists(String tableName, String columnName) {
        openDatabase();

        String qry = "PRAGMA table_info(" + tableName + ")";
        Cursor cur = database.rawQuery(qry, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                if (columnName.equalsIgnoreCase(cur.getString(cur.getColumnIndex("name")))) {

                    cur.close();
                    return true;
                }
            }
            cur.close();
        }
        return false;
    }

    /**
     * For the listed tables, a non-empty batch first empties the table, so rows the server no
     * longer sends disappear. Other tables keep old rows, and incoming rows update or add to them.
     * An empty batch clears nothing.
     */
    private boolean insertRows(String tableName, ArrayList<HashMap<String, String>> data) {

        if (data.size() > 0) {
            if (tableName.equals(adsAction) || tableName.equals(groupsAction) || tableName.equals(mobileAction) ||
                    tableName.equals(mtnAction) || tableName.equals(whyAction) || tableName.equals(mtnOffersAction) || tableName.equals(sabaAction) ||
                    tableName.equals(tariffTypeAction) || tableName.equals(networksAction) || tableName.equals(currencyAction) ||
                    tableName.equals(adslWlinerAction) || tableName.equals(transfersAction) || tableName.equals("getsabaoffers") ||
                    tableName.equals(mobileOffersAction) || tableName.equals(bankServicesAction) || tableName.equals(bankUnitsAction) ||
                    tableName.equals(reportDetailAction)
            ) {
                clearTable(tableName);
            }

            if (clearOpsOnSave && tableName.equals(opsAction)) {
                clearTable(opsAction);
            }
        }

        openDatabase();

        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> map1 = data.get(i);

            ContentValues contentValues = new ContentValues();
            // A row with no recognised id key is looked up as id "0". It updates an existing row
            // with id 0, or is inserted.
            String mid = "0";
            for (Map.Entry<String, String> entry : map1.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                contentValues.put(key, value);

                // Any recognised id key also fills the "id" column that rowExists and update match
                // on. op_id counts only when operation_id is absent, and client_id counts except
                // in the networks table. These are the same rules ensureTable uses to declare the
                // id column.
                if (key.equals("customer_id") || key.equals("operation_id") || key.equals("opitem_id") || key.equals("daily_id") ||
                        key.equals("notes_id") || key.equals("mtn_id") || key.equals("saba_id") || key.equals("why_id") || key.equals("mobile_id") || key.equals("tarif_id") ||
                        (key.equals("op_id") && !map1.containsKey("operation_id")) || key.equals("ad_id") || (key.equals("client_id") && !tableName.equals(networksAction))
                ) {
                    contentValues.put("id", value);
                }
            }

            if (contentValues.containsKey("id")) {
                mid = contentValues.get("id").toString();
                Log.w("mid:", mid);
            }

            // Upsert: the row with the same id is updated in place, otherwise a new row is
            // inserted.
            if (rowExists(mid, tableName)) {
                database.update(tableName, contentValues, "id=?", new String[]{mid});
            } else {
                database.insert(tableName, null, contentValues);
            }
        }

        return true;
    }

    /**
     * An existing table only gains columns it lacks, always as TEXT. A new table gets its column
     * types from the header keys.
     */
    private boolean ensureTable(String tableName, HashMap<String, String> headers) {
        if (tableExists(tableName)) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();

                if (!columnExists(tableName, key)) {
                    addColumn(tableName, key);
                }
            }
            return true;
        }

        openDatabase();
        ArrayList<String> cols = new ArrayList<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();

            // Id-like keys are declared INTEGER unique and all other keys TEXT. A recognised id
            // key also adds a unique "id" column, which insertRows fills with the same value.
            if (key.equals("id") || key.equals("customer_id") || key.equals("operation_id") || key.equals("opitem_id") || key.equals("daily_id") ||
                    key.equals("notes_id") || key.equals("mtn_id") || key.equals("saba_id") || key.equals("why_id") || key.equals("mobile_id") || key.equals("tarif_id") ||
                    (key.equals("op_id") && !headers.containsKey("operation_id")) || key.equals("ad_id") || (key.equals("client_id") && !tableName.equals(networksAction))
            ) {
                cols.add(key + " INTEGER unique ");
            } else {
                cols.add(key + " TEXT ");
            }

            if (key.equals("customer_id") || key.equals("operation_id") || key.equals("opitem_id") || key.equals("daily_id") ||
                    key.equals("notes_id") || key.equals("mtn_id") || key.equals("saba_id") || key.equals("why_id") || key.equals("mobile_id") || key.equals("tarif_id") ||
                    (key.equals("op_id") && !headers.containsKey("operation_id")) || key.equals("ad_id") || (key.equals("client_id") && !tableName.equals(networksAction))
            ) {
                cols.add("id" + " INTEGER unique ");
            }


            // The key "toto" adds an auto-incrementing primary key named id.
            if (key.equals("toto")) {
                cols.add(" id INTEGER PRIMARY KEY AUTOINCREMENT ");
            }
        }

        String qry = "create table if not exists " + tableName + "(" + TextUtils.join(",", cols) + ")";
        database.execSQL(qry);
        return true;
    }

    /**
     * Returns false when the ALTER fails, for example on a name SQLite rejects. ensureTable
     * ignores the result.
     */
    private boolean addColumn(String tableName, String name) {
        openDatabase();
        String qry = "ALTER TABLE " + tableName + " ADD COLUMN " + name + " TEXT";
        try {
            database.execSQL(qry);
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Builds a SELECT on tableName. The id, lastid, city, network, service and operation-id
     * filters embed their values in the SQL. The ops, report and mobile filters use "?"
     * placeholders that are bound from searchitems. Only tables that already exist are read;
     * otherwise a needs-internet error is returned.
     */
    public String queryJson(String tableName, HashMap<String, String> moreParams) {

        String error = "";
        String errors = "";

        if (moreParams == null) {
            moreParams = new HashMap<>();
        }

        // Form-search requests skip the filtering and return the stored "text" value as it is.
        if (moreParams.containsKey("isformsearch")) {
            return getTextResult(tableName);
        }

        String id = "";
        String lastid = "";
        if (moreParams.containsKey("id")) {
            id = moreParams.get("id");
        }
        if (moreParams.containsKey("lastid")) {
            lastid = moreParams.get("lastid");
        }


        if (tableExists(tableName)) {
            openDatabase();

            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            String qry = "select * from " + tableName;

            ArrayList<String> qryFilter = new ArrayList<>();

            // Selects the column that the id and lastid filters compare against. The checks run in
            // order, so when several flags are set, isnotedata wins.
            String orderById = "id";
            if (moreParams.containsKey("isopsdata")) {
                orderById = "opitem_id";
            }
            if (moreParams.containsKey("isdailydata")) {
                orderById = "daily_id";
            }
            if (moreParams.containsKey("isnotedata")) {
                orderById = "notes_id";
            }
            if (id != null) {
                if (!id.equals("") && !id.equals("0")) {
                    qryFilter.add("  " + orderById + "=" + id + " ");
                }
            }
            // Pages backwards: lastid=100 adds "opitem_id<100" for ops data. Together with "order
            // by id desc limit 30", this returns the next older page.
            if (lastid != null) {
                if (!lastid.equals("") && !lastid.equals("0")) {
                    qryFilter.add(" " + orderById + "<" + lastid + " ");
                }
            }
            if (moreParams.containsKey("cityid")) {
                if (!moreParams.get("cityid").equals("") && !moreParams.get("cityid").equals("0")) {
                    qryFilter.add(" city_id=" + moreParams.get("cityid"));
                }
            }
            if (moreParams.containsKey("wifinetwork")) {
                if (!moreParams.get("wifinetwork").equals("") && !moreParams.get("wifinetwork").equals("0")) {
                    qryFilter.add(" network_id=" + moreParams.get("wifinetwork"));
                }
            }
            // For bank units, a non-empty, non-zero service_id limits rows to that service.
            if (moreParams.containsKey("action")) {
                if (moreParams.get("action").equals("getbankunits")) {
                    if (!moreParams.get("service_id").equals("") && !moreParams.get("service_id").equals("0")) {
                        qryFilter.add(" service_id=" + moreParams.get("service_id"));
                    }
                }
            }

            ArrayList<String> operationIds = new ArrayList<>();
            // Used only together with isservices. Empty items are dropped, so "3,,5" becomes "(
            // operation_id=3 or operation_id=5)".
            if (moreParams.containsKey("ids")) {
                if (!moreParams.get("ids").equals("")) {
                    if (moreParams.containsKey("isservices")) {
                        String[] ops = moreParams.get("ids").split(",");
                        for (String operationid : ops) {
                            if (operationid != null) {
                                if (!operationid.equals("")) {
                                    operationIds.add(" operation_id=" + operationid);
                                }
                            }
                        }
                    }
                }
            }
            if (operationIds.size() > 0) {
                qryFilter.add(" ( " + TextUtils.join(" or ", operationIds) + ")");
            }

            // Values are added here in the same order as their "?" filters are added to qryFilter.
            // The filters that embed values add no "?", so the binding order still matches.
            ArrayList<String> searchitems = new ArrayList<>();
            if (moreParams.containsKey("isopsdata")) {

                if (moreParams.containsKey("isactive")) {
                    if (!moreParams.get("isactive").equals("")) {
                        if (moreParams.get("isactive").equals("1") || moreParams.get("isactive").equals("2")) {
                            searchitems.add(moreParams.get("isactive"));
                            qryFilter.add(" opitem_date_done=? ");
                        }
                    }
                }
                if (moreParams.containsKey("isseen")) {
                    if (!moreParams.get("isseen").equals("")) {
                        if (moreParams.get("isseen").equals("1") || moreParams.get("isseen").equals("2")) {
                            searchitems.add(moreParams.get("isseen"));
                            qryFilter.add(" opitem_isSeen=? ");
                        }
                    }
                }
                if (moreParams.containsKey("operation_id")) {
                    if (!moreParams.get("operation_id").equals("")) {
                        if (!moreParams.get("operation_id").equals("no")) {
                            searchitems.add(moreParams.get("operation_id"));
                            qryFilter.add(" opitem_operation_id=? ");
                        }
                    }
                }
                if (moreParams.containsKey("typeoperation")) {
                    if (!moreParams.get("typeoperation").equals("")) {
                        if (moreParams.get("typeoperation").equals("1") || moreParams.get("typeoperation").equals("2")) {
                            searchitems.add(moreParams.get("typeoperation"));
                            qryFilter.add(" opitem_typeoperation=? ");
                        }
                    }
                }
                // date() cuts the stored value down to its date, so the range is inclusive by day.
                if (moreParams.containsKey("datefrom")) {
                    if (!moreParams.get("datefrom").equals("")) {
                        searchitems.add(moreParams.get("datefrom"));
                        qryFilter.add(" date(opitem_date_done)>=? ");
                    }
                }
                if (moreParams.containsKey("dateto")) {
                    if (!moreParams.get("dateto").equals("")) {
                        searchitems.add(moreParams.get("dateto"));
                        qryFilter.add(" date(opitem_date_done)<=? ");
                    }
                }
            }
            if (moreParams.containsKey("isreport")) {
                if (moreParams.containsKey("datefrom")) {
                    if (!moreParams.get("datefrom").equals("")) {
                        searchitems.add(moreParams.get("datefrom"));
                        qryFilter.add(" date(date)>=? ");
                    }
                }
                if (moreParams.containsKey("dateto")) {
                    if (!moreParams.get("dateto").equals("")) {
                        searchitems.add(moreParams.get("dateto"));
                        qryFilter.add(" date(date)<=? ");
                    }
                }
            }
            if (moreParams.containsKey("txtmobile")) {
                if (!moreParams.get("txtmobile").equals("")) {
                    // Wrapping the value in % gives a match anywhere in the stored number.
                    searchitems.add("%" + moreParams.get("txtmobile") + "%");
                    qryFilter.add(" opitem_tel like ? ");
                }
            }

            String[] searchArray = null;
            if (searchitems.size() > 0) {
                searchArray = AppUtils.toStringArray(searchitems);
            }

            if (qryFilter.size() > 0) {
                qry = qry + " where " + TextUtils.join(" and ", qryFilter);
            }

            // List screens get the 30 rows with the highest id, newest first.
            if (moreParams.containsKey("isopsdata") || moreParams.containsKey("isdailydata") || moreParams.containsKey("isnotedata")) {
                qry = qry + " order by id desc limit 30 ";
            }

            // Multiplying by 1 makes the text units sort as numbers, so "9" comes before "10".
            if (tableName.equals(mtnAction)) {
                qry = qry + " order by mtn_unit * 1 asc  ";
            }

            if (tableName.equals(sabaAction)) {
                qry = qry + " order by saba_unit * 1 asc  ";
            }

            if (tableName.equals(mobileAction)) {
                qry = qry + " order by mobile_unit * 1 asc  ";
            }

            if (tableName.equals(whyAction)) {
                qry = qry + " order by why_unit * 1 asc  ";
            }

            // A columnname parameter replaces the whole query with a plain select from the named
            // table, discarding the filters and ordering built above.
            if (moreParams.containsKey("columnname")) {
                qry = " select * from " + moreParams.get("columnname");
            }

            Cursor c = database.rawQuery(qry, searchArray);

            JSONArray res = new JSONArray();

            // Every column value is stored as a string, both in a JSON object for the response and
            // in a row map.
            if (c.moveToFirst()) {
                do {
                    JSONObject obj = new JSONObject();
                    HashMap<String, String> row = new HashMap<>();

                    for (int i = 0; i < c.getColumnCount(); i++) {

                        row.put(c.getColumnName(i), c.getString(c.getColumnIndex(c.getColumnName(i))));

                        try {
                            obj.put(c.getColumnName(i), c.getString(c.getColumnIndex(c.getColumnName(i))));
                        } catch (Exception ex) {

                        }
                    }

                    res.put(obj);

                    data.add(row);

                } while (c.moveToNext());
            }
            c.close();

            // Response shape: "success", an empty "error" and the "data" array. "headers" is added
            // only when errors is non-empty.
            HashMap<String, Object> res1 = new HashMap<>();
            res1.put("success", "success");
            res1.put("error", error);
            if (!errors.equals("")) {
                res1.put("headers", errors);
            }
            res1.put("data", res);

            // This error JSON is returned only if turning the map into a JSONObject fails.
            String finalResult = buildResult("خطأ اثناء معالجة البيانات! تاكد من الاتصال بالانترنت");

            try {
                finalResult = new JSONObject(res1).toString();
            } catch (Exception ex) {
            }

            return finalResult;
        }

        // A table that has never been cached yields a message telling the user to connect to the
        // internet.
        return buildResult("يجب الاتصال بالانترنت");
    }

    /**
     * Deletes every row but keeps the table and its columns.
     */
    public void clearTable(String tableName) {
        openDatabase();
        String qry = " delete from  " + tableName;
        database.execSQL(qry);
    }

    /**
     * The first row's keys decide the table's columns. Null or empty data does nothing, so an
     * empty response leaves cached rows as they are.
     */
    public void replaceRows(String tableName, ArrayList<HashMap<String, String>> data) {
        if (data != null) {
            if (data.size() > 0) {
                ensureTable(tableName, data.get(0));
                insertRows(tableName, data);
            }
        }
    }

    /**
     * Returns true when at least one row has this id. It also returns true if the cursor is null.
     */
    public boolean rowExists(String id, String tableName) {
        openDatabase();

        String qry = "Select id from " + tableName + " where id=?";
        Cursor cursor = database.rawQuery(qry, new String[]{id});

        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            cursor.close();
        }
        return true;

    }

    /**
     * Looks the name up in sqlite_master. The name is placed inside quotes in the SQL text.
     */
    public boolean tableExists(String tableName) {
        openDatabase();
        String qry = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        Cursor cur = database.rawQuery(qry, null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.close();
                return true;
            }
            cur.close();
        }

        return false;
    }

    /**
     * Builds error JSON with resultCode "1", with the description written between quotes exactly
     * as given.
     */
    public String buildResult(String resultDesc) {
        return "{\"resultCode\":\"1\", \"resultDesc\":\"" + resultDesc + "\"}";
    }


    /**
     * Closes only the shared handle. Any later call reopens it through openDatabase.
     */
    @Override
    public void close() {
        if (database != null) {
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Returns the "text" column of the first row. An empty table, or one with no "text" column,
     * yields an error result instead.
     */
    public String getTextResult(String tableName) {
        openDatabase();

        String qry = "select * from " + tableName;
        Cursor c = database.rawQuery(qry, null);
        if (c.moveToFirst()) {
            do {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getColumnName(i).equals("text")) {
                        String res = c.getString(c.getColumnIndex(c.getColumnName(i)));
                        c.close();
                        return res;
                    }
                }
            } while (c.moveToNext());
        }

        c.close();

        return buildResult("Error when proccessing data");
    }

    /**
     * Counts rows with DatabaseUtils.queryNumEntries.
     */
    public long countRows(String tableName) {
        openDatabase();
        return DatabaseUtils.queryNumEntries(database, tableName);
    }


}
