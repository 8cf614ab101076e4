/*
 * Drives three money screens end to end: a remittance, a balance transfer to another agent
 * followed by the cash box, and buying electronic cards. Each test logs in as the agent, opens a
 * screen from a home tile, walks its validation alerts in the order the screen raises them, then
 * submits, confirms and checks the screen, the backend tables and the balances. The agent starts
 * at 15000, so every cost is checked against that. The helpers at the end read the text of the
 * latest dialog and press its positive button, idling the main looper so the work a click posts
 * runs before the assertion.
 */
package galnotia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import galnotia.yemoney.network.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends AppTestBase {

    @Test
    public void sendMoneyTransferShowsTheReceiptWithoutOperationScreenOpenedBefore() throws Exception {
        OperationActivity.submitStatusView = null;   // as in a fresh process where OperationActivity was never opened
        OperationActivity.loadingView = null;
        MainActivity home = loginAs("agent", "agent123");
        // The send-money operation id is stored by the home screen; the saved item must carry the
        // same id below.
        waitFor(() -> AppUtils.getValue(app, "op_send_money").equals("151"));
        tile(home, "ارسال حوالة");
        MsendActivity screen = follow(home, MsendActivity.class);
        Spinner currency = screen.findViewById(R.id.currency), company = screen.findViewById(R.id.transfid);
        // Position 0 of each spinner counts as no choice, as the currency and company alerts below
        // show.
        waitFor(() -> currency.getCount() == 4 && company.getCount() == 3);

        // Fields are checked in a fixed order: amount, sender, receiver, receiver mobile,
        // currency, company. Only the first missing one is alerted, so each step fills one field
        // and expects the next alert.
        assertEquals("يجب كتابة المبلغ", alertAfter(screen, "إرسال"));
        EditText amount = screen.findViewById(R.id.amount);
        amount.requestFocus();
        amount.setText("20000");
        screen.findViewById(R.id.sendername).requestFocus();   // leaving the amount asks for the commission
        // For 20000 the commission is 500, so the cost is 20500, above the 15000 balance.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith("عمولة ارسال مبلغ 20000 هي 500"));
        assertEquals("يجب كتابة اسم المرسل", alertAfter(screen, "إرسال"));
        ((EditText) screen.findViewById(R.id.sendername)).setText("صالح احمد");
        assertEquals("يجب كتابة اسم المستلم", alertAfter(screen, "إرسال"));
        ((EditText) screen.findViewById(R.id.rcvrname)).setText("فهد علي");
        assertEquals("يجب كتابة موبايل المستلم", alertAfter(screen, "إرسال"));
        ((EditText) screen.findViewById(R.id.rcvrmobile)).setText("777888999");
        assertEquals("من فضلك اختر العملة!", alertAfter(screen, "إرسال"));
        currency.setSelection(1);
        assertEquals("من فضلك اختر شركة الحوالات!", alertAfter(screen, "إرسال"));
        company.setSelection(2);

        click(screen, "إرسال");
        confirm();   // 20000 + 500 is more than the balance: the office refuses
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("رصيدك غير كافي"));

        // With 10000 the cost is 10000 + 500 = 10500, within the balance.
        amount.setText("10000");
        click(screen, "إرسال");
        confirm();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith(screen.getString(R.string.app_name) + ", تم ارسال حوالة"));
        // The first item is this transfer: its price 10500 includes the commission, and the
        // company picked at spinner position 2 is stored as 2.
        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("151", item.getString("opitem_operation_id"));
        assertEquals("10500", item.getString("opitem_price"));
        assertEquals("فهد علي", item.getString("opitem_receiver"));
        assertEquals("2", item.getString("opitem_transfercms"));
        // The receipt quotes a transfer number that ends with the new item's id.
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("النجم رقم 7" + item.getString("opitem_id")));
        // 15000 - 10500 = 4500, both in the backend and on the balance label, and the amount field
        // is emptied for the next transfer.
        assertEquals("4500", backend.account("agent").getString("balance"));
        assertEquals("4500", ((TextView) screen.findViewById(R.id.txtbalance)).getText().toString());
        assertEquals("", amount.getText().toString());
    }

    @Test
    public void transferBalanceToAnotherAgentMovesBothBalancesAndTheCashBoxShowsIt() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        tile(home, "تحويل رصيد لوكيل");
        TransferActivity screen = follow(home, TransferActivity.class);
        waitFor(() -> screen.balanceView.getText().toString().contains("15000"));

        assertEquals("من فضلك اكتب رقم العميل!", alertAfter(screen, "تحويل"));
        // Moving focus away from the client id looks it up and shows the owner's name, or a
        // not-found text for 999.
        screen.clientIdInput.requestFocus();
        screen.clientIdInput.setText("999");
        screen.amountInput.requestFocus();
        waitFor(() -> screen.clientNameView.getText().toString().equals("رقم العميل غير موجود"));
        screen.clientIdInput.requestFocus();
        screen.clientIdInput.setText("102");
        screen.amountInput.requestFocus();
        waitFor(() -> screen.clientNameView.getText().toString().equals("خالد محمد السقاف"));
        assertEquals("من فضلك اكتب المبلغ المراد تحويله!", alertAfter(screen, "تحويل"));
        // A non-numeric amount gets its own alert, raised after the empty-amount check.
        screen.amountInput.setText("الفين");
        assertEquals("المبلغ غير صحيح!", alertAfter(screen, "تحويل"));

        // 20000 is above the 15000 balance, so the confirmed transfer ends in the
        // insufficient-balance result.
        screen.amountInput.setText("20000");
        click(screen, "تحويل");
        confirm();
        waitFor(() -> screen.resultView.getText().toString().startsWith("رصيدك غير كافي"));

        screen.amountInput.setText("2000");
        ((EditText) screen.findViewById(R.id.payan)).setText("تسديد بضاعة");
        click(screen, "تحويل");
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("الى حساب العميل: خالد محمد السقاف"));
        confirm();
        waitFor(() -> screen.resultView.getText().toString().equals("تم تحويل مبلغ 2000 الى حساب خالد محمد السقاف بنجاح"));
        // 15000 - 2000 = 13000 for the agent, while branch1 rises by 2000 to 52000. Two moves are
        // logged, and the second ends with the typed note.
        assertEquals("13000", screen.balanceView.getText().toString());
        assertEquals("13000", backend.account("agent").getString("balance"));
        assertEquals("52000", backend.account("branch1").getString("balance"));
        JSONArray moves = backend.table("moves");
        assertEquals(2, moves.length());
        assertTrue(moves.getJSONObject(1).getString("daily_note").endsWith("تسديد بضاعة"));
        screen.clientIdInput.requestFocus();   // another number, and transfer pressed while it still has the focus
        screen.clientIdInput.setText("103");
        click(screen, "تحويل");   // it is looked up, then the confirmation names it
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("الى حساب العميل: سامي ناصر الشرعبي"));

        tile(home, "الخزنة");
        KhaznaActivity box = follow(home, KhaznaActivity.class);
        TextView boxBalance = box.findViewById(R.id.txtbalance);
        // The cash box shows the same 13000.
        waitFor(() -> boxBalance.getText().toString().equals("رصيدك: 13000 ريال"));
    }

    @Test
    public void buyElectronicCardsTakesThemFromTheStock() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        tile(home, "خدمات متنوعة");
        ServiceActivity services = follow(home, ServiceActivity.class);
        tile(services, "بطائق المتاجر والالعاب");   // servtype bankargam: the same screen as the home tile
        follow(services, BankArgamActivity.class);
        tile(home, "بنك الارقام والبطائق");
        BankArgamActivity screen = follow(home, BankArgamActivity.class);
        Spinner service = screen.findViewById(R.id.srvid), unit = screen.findViewById(R.id.unitid);
        // Four services and five units at first; the units reload for each service chosen.
        waitFor(() -> service.getCount() == 4 && unit.getCount() == 5);

        // Alerts come in order: service, unit, quantity, then the player id for a game.
        assertEquals("اختر الخدمة من فضلك", alertAfter(screen, "شراء"));
        service.setSelection(3);   // a game top-up asks for the player's id
        waitFor(() -> unit.getCount() == 2);
        // Choosing the game service shrinks the units to 2 and shows the player-id row.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linpupgi).getVisibility());
        assertEquals("اختر الفئة من فضلك", alertAfter(screen, "شراء"));
        unit.setSelection(1);
        assertEquals("حدد الكمية", alertAfter(screen, "شراء"));
        ((EditText) screen.findViewById(R.id.qty)).setText("1");
        assertEquals("من فضلك اكتب رقم الاعب الايدي!.", alertAfter(screen, "شراء"));

        service.setSelection(1);
        // Service 1 loads three units; entry 1 is the 10$ card priced at 5500.
        waitFor(() -> unit.getCount() == 3 && unit.getItemAtPosition(1).equals("ايتونز 10$-5500YER"));
        unit.setSelection(1);
        ((EditText) screen.findViewById(R.id.qty)).setText("3");
        click(screen, "شراء");
        confirm();
        // Three cards were asked for but only two are in stock, so the purchase is refused with
        // the available count.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("الكمية المتوفرة من ايتونز 10$ هي 2 فقط"));

        ((EditText) screen.findViewById(R.id.tel)).setText("771234567");
        ((EditText) screen.findViewById(R.id.qty)).setText("2");
        click(screen, "شراء");
        // 2 × 5500 = 11000, shown as a decimal in the confirmation.
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("مبلغ: 11000.0YER"));
        confirm();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith("بطائق ايتونز - ايتونز 10$"));
        // The receipt lists each sold code on its own line after the title.
        assertTrue(text(ShadowDialog.getLatestDialog()).endsWith("\nالكرت: B3NV-58RD-1WQE\nالكرت: H6TZ-07YC-9KSU"));
        JSONArray cards = backend.table("bank_cards");
        // Rows 1 and 2 of the card table are marked sold and row 3 stays unsold; the first sold
        // row points at the new item.
        assertEquals("1", cards.getJSONObject(1).getString("status"));
        assertEquals("1", cards.getJSONObject(2).getString("status"));
        assertEquals("0", cards.getJSONObject(3).getString("status"));
        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("11000", item.getString("opitem_price"));
        assertEquals(item.getString("opitem_id"), cards.getJSONObject(1).getString("opitem_id"));
        // 15000 - 11000 = 4000 in the backend and on this label, and the service spinner goes back
        // to its empty choice.
        assertEquals("4000", backend.account("agent").getString("balance"));
        assertEquals("4000", ((TextView) screen.findViewById(R.id.txtclntname)).getText().toString());
        assertEquals(0, service.getSelectedItemPosition());
    }

    /** Presses the button and returns the message of the alert it shows. */
    private String alertAfter(Activity screen, String button) {
        click(screen, button);
        // Idling the main looper lets the alert posted by the click show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(ShadowDialog.getLatestDialog());
    }

    /** Agrees to the confirm dialog on top. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must be an AlertDialog for the cast. Idling runs the work the
        // confirmation posts before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a dialog shows: its message, or the note of a receipt popup. */
    static String text(Dialog dialog) {
        // A null dialog means none has been shown yet, which reads as empty text.
        if (dialog == null) return "";
        // A receipt popup's note view is tried first, then the platform's message view of an
        // alert; if neither is found the text is empty.
        TextView view = dialog.findViewById(R.id.txtnotepopup);
        if (view == null) view = dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }
}
