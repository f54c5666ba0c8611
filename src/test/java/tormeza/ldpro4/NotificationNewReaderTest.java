/*
 * Checks the reply path through a chat notification. Posting a notification with a RemoteInput
 * action registers chat "Zalo A", and the reply to a received bet then waits in json_Tinnhan. The
 * main looper is advanced to show the reply is held for three seconds and broadcast on the fourth
 * tick. lastReply reads the "reply" result of the newest broadcast.
 */
package tormeza.ldpro4;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tormeza.ldpro4.data.DatabaseNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tormeza.ldpro4.TestSupport.TRA_LAI_DET;
import static tormeza.ldpro4.TestSupport.addCustomer;
import static tormeza.ldpro4.TestSupport.receive;

@RunWith(RobolectricTestRunner.class)
public class NotificationNewReaderTest {
    private String lastReply(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return RemoteInput.getResultsFromIntent(sent.get(sent.size() - 1)).getCharSequence("reply").toString();
    }

    @Test
    public void replyWaitsUntilTheChatIsQuietThenGoesThroughTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // json_Tinnhan is static, so it is reset to keep chats from earlier tests out.
        MainActivity.json_Tinnhan = new JSONObject();
        // setup runs the activity through create, which posts the one-second ticker.
        Robolectric.buildActivity(MainActivity.class).setup();
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, 0, new Intent("zalo.REPLY"), PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("reply").build()).build();
        Notification notification = new Notification.Builder(app, "chat").setContentTitle("Zalo A").addAction(action).build();
        Robolectric.setupService(NotificationNewReader.class).onNotificationPosted(new StatusBarNotification(
                "zalo", "zalo", 1, null, 0, 0, notification, UserHandle.getUserHandleForUid(0), null, 0));

        DatabaseNew db = new DatabaseNew(app);
        addCustomer(db, "Zalo A", "Zalo A", "zalo", "", "{}", TRA_LAI_DET);
        db.TralaiSO(receive(db, "Zalo A", "Zalo A", 1, "det: 12,x100 34,x50"));
        String reply = "Tra lai 1:\ndet: 12,x70 34,x50 ";
        // After 3 seconds Time is 3, which is not above 3, so the reply is still queued and
        // nothing has been broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(MainActivity.json_Tinnhan.getJSONObject("Zalo A").has(reply));
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        // One more tick makes Time 4, so the reply goes out and is removed from the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(reply, lastReply(app));
        assertFalse(MainActivity.json_Tinnhan.getJSONObject("Zalo A").has(reply));

        // Checked with no looper time passing, so this reply is already broadcast when TralaiSO
        // returns.
        db.TralaiSO(receive(db, "Zalo A", "Zalo A", 2, "det: 12,x10"));
        assertEquals("Tra lai 2:\ndet: 12,x10 ", lastReply(app));

        // No action is kept for "Zalo B", so nothing is sent and the count stays at 2.
        new NotificationNewReader().NotificationWearReader("Zalo B", "Tra lai 1");
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }
}
