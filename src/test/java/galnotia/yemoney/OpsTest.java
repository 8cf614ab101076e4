/*
 * Exercises the operations list and what hangs off its rows: paging, search and filters, a
 * manager's choice of branch, status checks, deletion with refunds, and the detail, printed
 * receipt and chat screens. Helpers log in and open the services screen (start), submit a top-up
 * through its form and return the new item's id (submit), then open the list from the drawer
 * (ops). The list view, its adapter and its filters are static fields of OpsActivity, so count,
 * ids, row and scrollToEnd read them directly and clearFilters resets the filters after each test.
 * Prices carry a 3% commission, so 1000 costs 1030 and 2000 costs 2060.
 */
package galnotia.yemoney;

import static galnotia.yemoney.OperationTest.confirm;
import static galnotia.yemoney.OperationTest.get;
import static galnotia.yemoney.OperationTest.message;
import static galnotia.yemoney.OperationTest.top;
import static galnotia.yemoney.OperationTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import galnotia.yemoney.network.AppUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpsTest extends AppTestBase {

    /**
     * Set by start and used by ops and submit; a second start replaces both.
     */
    private MainActivity home;
    private ServiceActivity services;

    @After
    public void clearFilters() {   // the list's filters are static: a new process starts without them
        OpsActivity.operationId = OpsActivity.activeFilter = OpsActivity.seenFilter = OpsActivity.typeFilter = "";
        OpsActivity.dateFrom = OpsActivity.dateTo = "";
    }

    @Test
    public void myOperationsNewestFirstPagedSearchedAndFiltered() throws Exception {
        start("agent", "agent123");
        // Three operations, oldest first: a 1000 top-up on 711234567, a unit charge on 771234567,
        // and a 500 top-up on 711999888.
        String first = submit("711234567", "1000"), second = submit("771234567", null), third = submit("711999888", "500");
        // Two rows per page, set after the submissions.
        backend.settings().put("ops_page_size", "2");
        OpsActivity list = ops();
        waitFor(() -> count() == 2);
        // Newest first: the first page holds third and second, scrolling loads first, and
        // scrolling past it shows the no-more text.
        assertEquals(Arrays.asList(third, second), ids());
        scrollToEnd();
        waitFor(() -> count() == 3);
        assertEquals(first, ids().get(2));
        TextView error = list.findViewById(R.id.txt_main_error);
        scrollToEnd();
        waitFor(() -> error.getText().toString().equals("لا توجد عمليات اخرى"));

        EditText mobile = list.findViewById(R.id.inputsearch);
        // Only the third operation's number contains 7119; clearing the search brings back the
        // first page of 2.
        mobile.setText("7119");
        waitFor(() -> count() == 1 && ids().get(0).equals(third));
        mobile.setText("");
        waitFor(() -> count() == 2);

        list.findViewById(R.id.fab).performClick();
        Spinner operation = list.searchDialog.findViewById(R.id.spinopssearch);
        // Waiting for the full count makes sure opsNames is filled before indexOf looks up the
        // unit-charge name.
        waitFor(() -> operation.getCount() == backend.table("operations").length() + 1);   // and the "all" choice
        operation.setSelection(Arrays.asList(list.opsNames).indexOf("شحن وحدات فوري"));
        ((Spinner) list.searchDialog.findViewById(R.id.spinactivesearch)).setSelection(1);   // not ready
        list.searchDialog.findViewById(R.id.btnsearchmain).performClick();
        // The unit-charge type with the not-ready status matches only second, the operation
        // submitted without an amount.
        waitFor(() -> count() == 1 && ids().get(0).equals(second));

        list.findViewById(R.id.fab).performClick();
        ((Spinner) list.searchDialog.findViewById(R.id.spinactivesearch)).setSelection(2);   // ready: none yet
        list.searchDialog.findViewById(R.id.btnsearchmain).performClick();
        // No operation is ready yet, so the list shows the no-operations text and loses its
        // adapter, which count reads as 0.
        waitFor(() -> error.getText().toString().equals("لا توجد عمليات") && OpsActivity.listMain.getAdapter() == null);
    }

    @Test
    public void managerPicksABranchAndSeesItsOperations() throws Exception {
        // branch1 submits first and then logs out, so at the start the manager's list holds only
        // the manager's own operation.
        start("branch1", "br1pass");
        String branchOp = submit("711234567", "1000");
        AppUtils.logout(home);
        start("manager", "mngr123");
        submit("711000111", "700");
        OpsActivity list = ops();
        waitFor(() -> count() == 1 && !ids().get(0).equals(branchOp));
        // The manager-only row is visible for this account.
        assertEquals(View.VISIBLE, list.findViewById(R.id.linmngr).getVisibility());

        list.findViewById(R.id.fieldclnts).performClick();
        // The popup list is a private field, read by reflection through field.
        LinearLayout branches = field(list, "popupList");
        waitFor(() -> branches.getChildCount() == 5);   // title, close, the search box, and the two branches
        // Index 3 is the first branch, shown as client id/branch name/owner name; clicking it
        // reloads the list with that branch's operation.
        TextView branch = (TextView) branches.getChildAt(3);
        assertEquals("102/فرع شارع تعز/خالد محمد السقاف", branch.getText().toString());
        branch.performClick();
        waitFor(() -> count() == 1 && ids().get(0).equals(branchOp));
    }

    @Test
    public void checkingACancelledOperationAsksTheOffice() throws Exception {
        start("agent", "agent123");
        String id = submit("711234567", "1000");
        submit("711234568", "2000");
        get(backend.url() + "office/cancel?id=" + id);
        OpsActivity list = ops();
        waitFor(() -> count() == 2);
        View row = row(1);
        View check = row.findViewById(R.id.btncheckstatus);
        assertEquals(View.VISIBLE, check.getVisibility());
        // the cancelled row's view reused for the other one hides its check button
        View reused = OpsActivity.adapter.getView(0, OpsActivity.adapter.getView(1, null, OpsActivity.listMain), OpsActivity.listMain);
        assertEquals(View.GONE, reused.findViewById(R.id.btncheckstatus).getVisibility());
        // The status image is compared by constant state, since each getDrawable call may return a
        // different instance.
        assertEquals(list.getDrawable(R.drawable.ic_true_ban).getConstantState(), row.findViewById(R.id.txteventimgm).getBackground().getConstantState());

        check.performClick();
        // Checking asks for confirmation first; the answer names the operation, its type and the
        // cancellation.
        assertEquals("هل ترغب في التاكد من حالة العملية وجاهزيتها؟", message());
        confirm();
        waitFor(() -> message().startsWith("العملية رقم"));
        assertEquals("العملية رقم " + id + " (رصيد سبأفون بالعمولة): ملغية من قبل الادارة", message());

        backend.settings().put("office_done_seconds", "0");   // the office's time for it has passed
        check.performClick();
        confirm();
        waitFor(() -> message().contains("جاهزة، تم التنفيذ في"));
        // Once done, the row hides its check button, shows the done image, and the backend item is
        // marked done.
        assertEquals(View.GONE, check.getVisibility());
        assertEquals(list.getDrawable(R.drawable.ic_true_done).getConstantState(), row.findViewById(R.id.txteventimgm).getBackground().getConstantState());
        assertEquals("1", backend.table("items").getJSONObject(0).getString("opitem_isDone"));
    }

    @Test
    public void deletingARowGivesItsPriceBackButNotOnceTheOfficeDidIt() throws Exception {
        start("agent", "agent123");
        String done = submit("711234567", "1000");
        backend.settings().put("office_done_seconds", "0");   // the office's rule: it is done once the list reads it
        ops();
        // This waits until the list reads the first operation as done; the setting then goes back
        // to 600 seconds so the next one stays not done.
        waitFor(() -> count() == 1 && "1".equals(OpsActivity.adapter.getItem(0).get("opitem_isDone")));
        backend.settings().put("office_done_seconds", "600");
        String open = submit("711234568", "2000");
        ops();
        waitFor(() -> count() == 2);
        // 15000 - 1030 - 2060 = 11910 after both submissions.
        assertEquals("11910", backend.account("agent").getString("balance"));

        // Delete buttons are found by their del_ tag plus the item id; the done operation sits in
        // row 1, below the newer open one.
        row(1).findViewWithTag("del_" + done).performClick();
        assertEquals("هل أنت متأكد أنك ترغب في حذف العملية؟", message());
        confirm();
        // Deleting a done operation is refused with a toast, and the row stays.
        waitFor(() -> "لا يمكن حذف عملية تم تنفيذها ".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, count());

        row(0).findViewWithTag("del_" + open).performClick();
        confirm();
        waitFor(() -> count() == 1);
        // Deleting the open one refunds its 2060: 11910 + 2060 = 13970, and only the done item is
        // left.
        assertEquals("تم حذف العملية رقم " + open + " واعادة مبلغ 2060 ريال الى رصيدك ", ShadowToast.getTextOfLatestToast());
        assertEquals(done, ids().get(0));
        assertEquals(1, backend.table("items").length());
        assertEquals("13970", backend.account("agent").getString("balance"));
    }

    @Test
    public void detailOfAnOperationFromItsRowFromItsNoteAndOfAGoneOne() throws Exception {
        start("agent", "agent123");
        String id = submit("711234567", "1000");
        OpsActivity list = ops();
        waitFor(() -> count() == 1);
        // Clicking the title opens the detail. Its first line names the operation type, and the
        // id, price and not-ready status are texts found anywhere in the window.
        row(0).findViewById(R.id.item_title).performClick();
        DetailActivity detail = follow(list, DetailActivity.class);
        LinearLayout details = detail.findViewById(R.id.lindetails);
        waitFor(() -> details.getChildCount() > 0);
        assertEquals("العملية: رصيد سبأفون بالعمولة", ((TextView) details.getChildAt(0)).getText().toString());
        assertNotNull(view(detail.getWindow().getDecorView(), "رقم العملية: " + id));
        assertNotNull(view(detail.getWindow().getDecorView(), "السعر: 1030"));
        assertNotNull(view(detail.getWindow().getDecorView(), "الحالة: غير جاهز"));
        // The actions row is visible for this not-ready operation.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linactions).getVisibility());

        backend.settings().put("office_done_seconds", "0");   // the office did it: a note about it
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notes));
        NotesActivity notes = follow(home, NotesActivity.class);
        // With the office acting at once the notes list gets a note for the operation; clicking it
        // opens a detail that comes to show the ready status.
        waitFor(() -> notes.adapter != null && notes.adapter.getCount() > 0);
        notes.adapter.getView(0, null, notes.listView).findViewById(R.id.textnote).performClick();
        DetailActivity fromNote = follow(notes, DetailActivity.class);
        waitFor(() -> view(fromNote.getWindow().getDecorView(), "الحالة: جاهز") != null);

        DetailActivity gone = fromNotification(list, "999");   // an operation that is no longer there
        TextView error = gone.findViewById(R.id.txterrordetail);
        waitFor(() -> error.getText().toString().equals("العملية غير موجودة"));
    }

    @Test
    public void printedReceiptOfARowIsTheStandInsPageAndExports() throws Exception {
        start("agent", "agent123");
        String id = submit("711234567", "1000");
        OpsActivity list = ops();
        waitFor(() -> count() == 1);
        row(0).findViewById(R.id.imgprintItem).performClick();
        WebActivity1 page = follow(list, WebActivity1.class);
        // The receipt page loads a URL ending in this item's id, and fetching that URL gives the
        // receipt HTML with the 1030 amount.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url.endsWith("&id=" + id));
        String html = get(url);
        assertTrue(html.contains("<h3>سند عملية رقم " + id + "</h3>"));
        assertTrue(html.contains("<th>المبلغ</th><td>1030 ريال</td>"));
        // The same link with client id 101 in place of the agent's 104 is rejected as an invalid
        // receipt link.
        assertTrue(get(url.replace("cid=104", "cid=101")).contains("رابط السند غير صالح"));
    }

    @Test
    public void chatAboutAnOperationSendsGetsTheOfficesReplyAndMarksItSeen() throws Exception {
        start("agent", "agent123");
        String id = submit("711234567", "1000");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());   // the sound of new messages plays
        ChatActivity chat = chat(id);
        waitFor(() -> chat.adapter != null);
        // A new operation's chat starts empty.
        assertEquals(0, chat.adapter.getCount());

        chat.messageInput.setText("متى يتم التنفيذ؟");
        chat.sendImage.performClick();
        // The sent message gets a msg_id once it is saved. The backend row holds its text, the
        // type c_104 built from the agent's client id, and the id now in lastMsgId, and the input
        // is cleared.
        waitFor(() -> chat.messages.get(0).containsKey("msg_id"));
        JSONObject mine = backend.table("msgs").getJSONObject(0);
        assertEquals("متى يتم التنفيذ؟", mine.getString("msg_text"));
        assertEquals("c_104", mine.getString("type"));
        assertEquals(mine.getString("msg_id"), chat.lastMsgId);
        assertEquals("", chat.messageInput.getText().toString());

        get(backend.url() + "office/reply?id=" + id + "&text=" + URLEncoder.encode("خلال ساعة", StandardCharsets.UTF_8));
        // A touch scroll on the message list makes the chat ask for new messages, which brings the
        // office's reply as the second row.
        AbsListView.OnScrollListener more = shadowOf(chat.messageList).getOnScrollListener();
        more.onScrollStateChanged(chat.messageList, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        more.onScroll(chat.messageList, 0, 1, 1);
        waitFor(() -> chat.adapter.getCount() == 2);
        View reply = chat.adapter.getView(1, null, chat.messageList);
        assertEquals("خلال ساعة", ((TextView) reply.findViewById(R.id.singlmsgchat)).getText().toString());
        // Receiving the reply marks it seen in the backend.
        waitFor(() -> "1".equals(backend.table("msgs").optJSONObject(1).optString("isseen")));

        ChatActivity again = chat(id);   // the office read the question before it replied: a seen mark, on that row only
        waitFor(() -> again.adapter != null && again.adapter.getCount() == 2);
        View question = again.adapter.getView(0, null, again.messageList);
        assertNotNull(question.findViewById(R.id.singlerrormsgd).getBackground());
        // Reusing the question's view for the reply must clear the seen mark.
        assertNull(again.adapter.getView(1, question, again.messageList).findViewById(R.id.singlerrormsgd).getBackground());

        chat.onBackPressed();   // the user leaves both chats: they ask for new messages no more
        again.onBackPressed();
        int asked = requests("android/getMsgs");
        // Sixty simulated seconds on the main looper plus one real second leave room for any
        // polling; the getMsgs request count must not grow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(1000);
        assertEquals(asked, requests("android/getMsgs"));
    }

    @Test
    public void oneDeletesOnlyOnesOwnMessages() throws Exception {
        start("agent", "agent123");
        String id = submit("711234567", "1000");
        get(backend.url() + "office/reply?id=" + id + "&text=" + URLEncoder.encode("تم الاستلام", StandardCharsets.UTF_8));
        // The office's message comes first, so the agent's own message is row 1.
        ChatActivity chat = chat(id);
        waitFor(() -> chat.adapter != null && chat.adapter.getCount() == 1);
        chat.messageInput.setText("شكراً");
        chat.sendImage.performClick();
        waitFor(() -> chat.messages.get(1).containsKey("msg_id"));

        // Clicking a message's bubble opens a menu; its delete entry is found by its text in the
        // top window.
        chat.adapter.getView(1, null, chat.messageList).findViewById(R.id.contentWithBackground).performClick();
        view(top(), "حذف الرسالة").performClick();
        waitFor(() -> "تم حذف الرسالة ".equals(ShadowToast.getTextOfLatestToast()));
        // Only the office's message is left in the table.
        assertEquals(1, backend.table("msgs").length());

        chat.adapter.getView(0, null, chat.messageList).findViewById(R.id.contentWithBackground).performClick();
        view(top(), "حذف الرسالة").performClick();
        // The office's message stays, and the refusal has its own toast.
        waitFor(() -> "لا يمكنك حذف رسائل الادارة ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("تم الاستلام", backend.table("msgs").getJSONObject(0).getString("msg_text"));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in and opens the services of the home tile "خدمات متنوعة". */
    private void start(String login, String password) {
        home = loginAs(login, password);
        waitFor(() -> AppUtils.getValue(app, "op_send_money").equals("151"));   // the ads (and their popup) came
        tile(home, "خدمات متنوعة");
        services = follow(home, ServiceActivity.class);
    }

    /** Submits through its form a SabaFon top-up (3% commission), or with no amount the first unit of "شحن وحدات فوري". */
    private String submit(String tel, String amount) throws Exception {
        // A null amount picks the unit-charge tile, any other amount the SabaFon top-up tile.
        tile(services, amount == null ? "شحن وحدات فوري" : "رصيد سبأفون بالعمولة");
        OperationActivity form = follow(services, OperationActivity.class);
        // The item count taken before submitting locates the new row: the item at that index is
        // the one returned.
        int before = backend.table("items").length();
        ((EditText) form.findViewById(R.id.tel)).setText(tel);
        if (amount != null) ((EditText) form.findViewById(R.id.anothersum)).setText(amount);
        if (amount == null) {
            waitFor(() -> form.unitsGroup.getChildCount() > 0);
            // The unit buttons load asynchronously; the one checked is the button whose id is 1.
            form.unitsGroup.check(1);
        }
        click(form, "تقديم");
        confirm();
        waitFor(() -> backend.table("items").length() == before + 1);
        return backend.table("items").getJSONObject(before).getString("opitem_id");
    }

    /** My operations, from the drawer. */
    private OpsActivity ops() {
        // Clearing the static adapter makes count read 0 until the newly opened list sets its own,
        // so no wait can pass on the previous list's rows.
        OpsActivity.adapter = null;
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ops));
        return follow(home, OpsActivity.class);
    }

    private static int count() {
        // Zero while either the list view or the static adapter field has no adapter, as before
        // loading or after a search finds nothing.
        return OpsActivity.listMain.getAdapter() == null || OpsActivity.adapter == null ? 0 : OpsActivity.adapter.getCount();
    }

    private static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < OpsActivity.adapter.getCount(); i++) ids.add(OpsActivity.adapter.getItem(i).get("opitem_id"));
        return ids;
    }

    /** A row of the list as it shows. */
    private static View row(int position) {
        // getChildAt counts visible children, so it matches the adapter position only while the
        // list shows from its top.
        return OpsActivity.listMain.getChildAt(position);
    }

    /** The user scrolls the list to its end. */
    private static void scrollToEnd() {
        ListView list = OpsActivity.listMain;
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Reports row 0 as the first and every row as visible, so the last row counts as reached
        // and the list asks for its next page.
        listener.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
    }

    /** The chat of an operation, from the message icon of its row. */
    private ChatActivity chat(String id) {
        OpsActivity list = ops();
        waitFor(() -> count() > 0);
        // The row is found by the id's position in the adapter, relying on row's top-of-list
        // match.
        row(ids().indexOf(id)).findViewById(R.id.imgmsgItem).performClick();
        return follow(list, ChatActivity.class);
    }

    /** The detail screen as a notification of an operation opens it (AlarmReceiver: opitem_id). */
    private static DetailActivity fromNotification(Activity from, String id) {
        // Builds the detail screen straight from an intent that carries opitem_id, the way a
        // tapped notification starts it.
        return Robolectric.buildActivity(DetailActivity.class, new Intent(from, DetailActivity.class).putExtra("opitem_id", id)).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
