/*
 * Checks how the agent is told of news: the paged notes list, whose rows open or delete notes, the
 * repeating alarm that polls the backend and posts notifications, and a push message.
 * Notifications are read back from the notification manager as sorted "title | text -> screen
 * (opitem_id)" strings, so a test compares them as one list whatever order they were posted in.
 * fire runs the next scheduled alarm and idles the main looper so its broadcast is handled before
 * the check.
 */
package galnotia.yemoney;

import static galnotia.yemoney.ListsTest.row;
import static galnotia.yemoney.ListsTest.scrollPastTheLastRowTwice;
import static galnotia.yemoney.ListsTest.scrollToEnd;
import static galnotia.yemoney.ListsTest.text;
import static galnotia.yemoney.ReportTest.confirm;
import static galnotia.yemoney.ReportTest.open;
import static galnotia.yemoney.ReportTest.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NoteTest extends AppTestBase {

    /** The notifications shown, as "title | text -> screen opened (opitem_id)". */
    private List<String> notifications() {
        List<String> res = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The screen a notification opens is read from the intent saved in its pending content
            // intent.
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            res.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " -> " + opens.getComponent().getShortClassName() + " (" + opens.getStringExtra("opitem_id") + ")");
        }
        // Natural-order sorting makes the result independent of posting order.
        res.sort(null);
        return res;
    }

    /** The alarm goes off: its broadcast reaches the receiver. */
    private static void fire(ShadowAlarmManager alarms) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void notesListPagesOpensAnOperationsNoteAndDeletesOne() throws Exception {
        backend.settings().put("office_done_seconds", "0");   // the office carries out operations at once
        MainActivity home = loginAs("agent", "agent123");
        // A 700 payment to 777111222 through the shared helper. With the office acting at once it
        // becomes operation 1000, whose done note heads the list.
        pay(this, home, "777111222", "700");
        NotesActivity notes = open(this, home, R.id.nav_notes, NotesActivity.class);
        waitFor(() -> notes.listView.getAdapter() != null);

        // The first page holds 10 notes. Scrolling to the end loads the rest, 13 in all, and the
        // last row is the welcome note.
        assertEquals(10, notes.listView.getAdapter().getCount());
        View first = row(notes.listView, 0);
        assertEquals("تم تنفيذ العملية رقم 1000: سداد يمن موبايل", text(first, R.id.textnote));
        scrollToEnd(notes.listView);
        waitFor(() -> notes.listView.getAdapter().getCount() == 13);
        assertEquals("مرحباً بك في يمن موني، يمكنك الان تسديد جميع الشبكات من شاشة التسديدات", text(row(notes.listView, 12), R.id.textnote));
        scrollPastTheLastRowTwice(this, notes.listView, "android/getDataNotes", notes.lastId);

        row(notes.listView, 1).findViewById(R.id.textnote).performClick();   // a note of the office: opens nothing
        assertNull(shadowOf(notes).getNextStartedActivity());
        // The operation's note opens its detail screen with opitem_id 1000.
        first.findViewById(R.id.textnote).performClick();
        assertEquals("1000", follow(notes, DetailActivity.class).getIntent().getStringExtra("opitem_id"));

        // Deleting row 1 asks for confirmation, then drops the note from the list (13 to 12) and
        // from the backend's notes table, where it was nc_id 112.
        View second = row(notes.listView, 1);
        second.findViewById(R.id.imgdeletenote).performClick();
        confirm();
        waitFor(() -> notes.listView.getAdapter().getCount() == 12);
        assertEquals("تم حذف الاشعار ", ShadowToast.getTextOfLatestToast());
        assertTrue(!backend.table("notes").toString().contains("\"nc_id\":\"112\""));
        second.findViewById(R.id.imgdeletenote).performClick();   // the same note again: the office has it no more
        confirm();
        waitFor(() -> "الاشعار غير موجود ".equals(ShadowToast.getTextOfLatestToast()));
        // The failed delete leaves the count at 12.
        assertEquals(12, notes.listView.getAdapter().getCount());
    }

    @Test
    public void periodicCheckStartedAfterLoginNotifiesAReadyOperationNewNotesAndMessagesOnce() throws Exception {
        backend.settings().put("office_done_seconds", "0");
        MainActivity home = loginAs("agent", "agent123");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Login schedules a repeating alarm aimed at AlarmReceiver every 60000 ms, one minute.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(60000, alarm.interval);

        pay(this, home, "777111222", "700");
        // The office replies to operation 1000 through the backend's URL, so the next check finds
        // both a ready operation and a message.
        new URL(backend.url() + "office/reply?id=1000&text=" + URLEncoder.encode("تم التنفيذ", StandardCharsets.UTF_8)).openStream().close();
        fire(alarms);   // the receiver asks, and notifies what this alarm's answers hold
        // One check gives three notifications: the ready operation opens its detail, the message
        // opens its chat, and the three new notes open the notes list.
        assertEquals(List.of("سداد يمن موبايل | تم تجهيز العملية! انقر لمشاهدة التفاصيل -> .DetailActivity (1000)",
                "سداد يمن موبايل | لديك رسائل 1  -> .ChatActivity (1000)",
                "لديك  3 اشعار جديد  | تم تنفيذ العملية رقم 1000: سداد يمن موبايل -> .NotesActivity (13)"), notifications());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        fire(alarms);   // nothing new since: nothing is shown again
        // The shown ones were cancelled first, so an empty list proves the second alarm posted
        // nothing new.
        assertEquals(List.of(), notifications());
    }

    @Test
    public void pushMessageShowsItsTitleAndTextAndOpensTheNotes() {
        // The service is built and created directly, as the system would for an incoming push.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The message is the data map of a RemoteMessage; its title and message keys become the
        // notification's title and text.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "يمن موني", "message", "تم شحن رصيدك بمبلغ 5000 ريال")));
        List<String> shown = notifications();
        assertEquals(1, shown.size());
        // The notes screen it opens carries a four-digit opitem_id extra, matched by pattern
        // rather than by a fixed value.
        assertTrue(shown.get(0), shown.get(0).matches("يمن موني \\| تم شحن رصيدك بمبلغ 5000 ريال -> \\.NotesActivity \\(\\d{4}\\)"));
    }
}
