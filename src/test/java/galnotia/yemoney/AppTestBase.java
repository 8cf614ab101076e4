package galnotia.yemoney;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import galnotia.yemoney.backend.BackendStub;
import galnotia.yemoney.keystore.KeyStoreStandIn;
import galnotia.yemoney.network.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the backend stand-in for each test and points the app at it, as the start command does; installs the phone's key store. */
public abstract class AppTestBase {

    protected BackendStub backend;
    protected Application app;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void startBackend() {
        // A new backend is started before every test and stopped after it.
        backend = BackendStub.start(0);
        // A static field, so it must be set before any activity sends a request.
        AppUtils.serverUrl = backend.url();
        KeyStoreStandIn.install();
        OpsActivity.adapter = null;   // a list that an earlier test opened keeps it, as a static
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static JSONObject seed() throws Exception {
        // Read relative to the working directory unless yemoney.seed names another file.
        Path seedFile = Paths.get(System.getProperty("yemoney.seed", "stubs/backend/seed.json"));
        return new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in on this seed and points the app at it. */
    protected void start(JSONObject seed) throws Exception {
        Path changed = Files.createTempFile("seed", ".json");
        Files.write(changed, seed.toString().getBytes(StandardCharsets.UTF_8));
        // BackendStub reads its seed from this property. Clearing it in finally means later starts
        // use the default seed even if this start throws.
        System.setProperty("yemoney.seed", changed.toString());
        try {
            backend = BackendStub.start(0);
        } finally {
            System.clearProperty("yemoney.seed");
        }
        AppUtils.serverUrl = backend.url();
    }

    /** How many requests to this method the stand-in has had. */
    protected int requests(String method) {
        int n = 0;
        JSONArray log = backend.table("requests");
        for (int i = 0; i < log.length(); i++) {
            if (log.optJSONObject(i).optString("method").equals(method)) n++;
        }
        return n;
    }

    /** The params of the last request of the stand-in to this method. */
    protected JSONObject lastRequest(String method) throws Exception {
        JSONArray requests = backend.table("requests");
        // Searches from the end so that the latest request wins.
        for (int i = requests.length() - 1; i >= 0; i--) {
            if (requests.getJSONObject(i).getString("method").equals(method)) return requests.getJSONObject(i).getJSONObject("params");
        }
        return null;
    }

    /** Runs the main looper until the condition holds: the app's requests answer on background threads. */
    protected void waitFor(BooleanSupplier condition) {
        // Fails after 15 seconds. Each round runs what is posted to the main looper, then sleeps
        // 20 ms so background requests can answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs anything that was posted together with the condition becoming true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app as its launcher starts it. */
    protected MainActivity launch() {
        // CATEGORY_LAUNCHER is added so the app sees a start from the launcher, which is when it
        // asks for the passcode.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Starts the activity that the app asked for (in any order), as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Moves every intent the activity started into a list kept for the test. Intents that are
        // not matched stay for later calls, so calls need not follow the start order.
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            started.add(next);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                // Returns right after the removal, so the loop is never advanced over the changed
                // list.
                started.remove(intent);
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
        }
        fail(expected.getSimpleName() + " was not started");
        return null;
    }

    /** Presses the view that shows this text, as a user would. */
    protected void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches any text that contains the given text, ignoring case.
            // Exact equality and visibility pick the intended view. A match that is not a TextView
            // throws.
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        fail("no view shows " + text);
    }

    /** Logs in through the login screen, as the app starts, and returns the home screen that follows. */
    protected MainActivity loginAs(String login, String password) {
        LoginActivity screen = follow(launch(), LoginActivity.class);
        screen.loginInput.setText(login);
        screen.passInput.setText(password);
        click(screen, "دخول");
        waitFor(() -> AppUtils.isLoggedIn(app));
        // A login goes through Main2Activity before MainActivity.
        return follow(follow(screen, Main2Activity.class), MainActivity.class);
    }

    /** Presses the tile of a screen's grid (the home groups, a group's services) that shows this name. */
    protected void tile(Activity screen, String name) {
        GridView grid = screen.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position only to read its label. The position is also
            // passed as the id.
            View view = grid.getAdapter().getView(i, null, grid);
            if (((TextView) view.findViewById(R.id.textnote)).getText().toString().equals(name)) {
                grid.performItemClick(view, i, i);
                return;
            }
        }
        fail("no tile " + name);
    }
}
