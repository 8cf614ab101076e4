/*
 * Checks the sign-in path under Robolectric: a launch with no stored session, a seeded agent's
 * login reaching the home grid, and two refused attempts that must leave no session behind.
 */
package galnotia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import galnotia.yemoney.network.AppUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void launcherWithoutSessionShowsLoginThenTheSplash() {
        // Each follow expects the next screen the previous one starts: with no session the
        // launcher opens the login screen first, then the splash.
        MainActivity main = launch();
        follow(main, LoginActivity.class);
        follow(main, StartActivity.class);
    }

    @Test
    public void seededAgentLogsInToTheHomeGridWithItsNameInTheDrawer() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        // The seeded agent's client id is 104, the value the other tests here use in receipt links
        // and message types.
        assertEquals("104", AppUtils.getClientInfo(app).get("client_id"));
        GridView grid = home.findViewById(R.id.gridview);
        JSONArray groups = backend.table("groups");
        // The grid fills asynchronously, so the test waits for one tile per row of the backend's
        // groups table before reading the first tile's label.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == groups.length());
        assertEquals(groups.getJSONObject(0).getString("group_name"), ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.textnote)).getText().toString());
        // The drawer's name label is checked only after the options menu has been built on the
        // home screen.
        home.onCreateOptionsMenu(new androidx.appcompat.view.menu.MenuBuilder(home));
        TextView drawerName = home.findViewById(R.id.lbltoDisplayNameClient);
        assertTrue(drawerName.getText().toString().contains(backend.account("agent").getString("name")));
    }

    @Test
    public void wrongPasswordShowsTheBackendErrorAndStoresNoSession() {
        LoginActivity login = follow(launch(), LoginActivity.class);
        login.loginInput.setText("agent");
        login.passInput.setText("wrong");
        click(login, "دخول");
        TextView result = login.findViewById(R.id.txtloginresult);
        // The result label starts empty, so its first text is the reply to the wrong password.
        waitFor(() -> result.getText().length() > 0);

        assertEquals("اسم المستخدم او كلمة المرور غير صحيحة", result.getText().toString());
        assertFalse(AppUtils.isLoggedIn(app));
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() throws Exception {
        LoginActivity login = follow(launch(), LoginActivity.class);
        login.loginInput.setText("agent");
        click(login, "دخول");
        assertEquals("من فضلك اكتب اسم الدخول وكلمة السر", ((TextView) login.findViewById(R.id.txtloginresult)).getText().toString());

        // Every recorded request is scanned: none may reach the login endpoint, since the empty
        // password is refused on the device.
        JSONArray requests = backend.table("requests");
        for (int i = 0; i < requests.length(); i++) {
            assertFalse(requests.getJSONObject(i).toString().contains("android/login"));
        }
        assertFalse(AppUtils.isLoggedIn(app));
    }
}
