/*
 * Robolectric tests of the Matrix client code against a local homeserver process. The process is
 * started once per class on a free port, and MatrixConstant.MATRIX_HOMESERVER is pointed at it.
 * call() lets the test act as a second Matrix client. Before each test, alice and bob log in,
 * alice creates a room that bob joins, and customer A is recorded with that room's id, so bob's
 * messages there reach DatabaseNew as customer A's. The token and credentials in MatrixConstant's
 * static fields are reset before each test, and the sync is stopped after it, so one test's login
 * or polling does not carry into the next.
 */
package tormeza.ldpro4.matrix;

import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tormeza.ldpro4.data.DatabaseNew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tormeza.ldpro4.TestSupport.TRA_LAI_DET;
import static tormeza.ldpro4.TestSupport.addCustomer;
import static tormeza.ldpro4.TestSupport.freePort;
import static tormeza.ldpro4.TestSupport.startStandIn;
import static tormeza.ldpro4.TestSupport.value;
import static tormeza.ldpro4.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {
    /**
     * The process is shared by every test of the class so that it starts only once. stopHomeserver
     * ends it after the last test.
     */
    static Process homeserver;
    DatabaseNew db;
    String aliceToken, bobToken, roomId;

    /**
     * A call to the homeserver stand-in as another Matrix client would make it.
     */
    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        // path is relative to the client API v3 base. The request goes through the same OkHttp
        // client that the app's Matrix code uses.
        Request.Builder request = new Request.Builder().url(MatrixConstant.MATRIX_HOMESERVER + "/_matrix/client/v3/" + path);
        if (token != null) request.addHeader("Authorization", "Bearer " + token);
        // With no body the builder keeps its default GET, so the method argument only matters when
        // a body is given: call("GET", ..., null) sends a GET.
        if (body != null) request.method(method, RequestBody.create(body.toString(), MediaType.parse("application/json")));
        // try-with-resources closes the response. The body must be a JSON object, or the
        // JSONObject constructor throws.
        try (Response response = MatrixConstant.client.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    static String login(String user, String password) throws Exception {
        return call("POST", "login", null, new JSONObject().put("user", user).put("password", password)).getString("access_token");
    }

    void bobSays(String text, long ts) throws Exception {
        // Matrix treats a repeated transaction id as the same send, so System.nanoTime() gives
        // each message its own id. A ts above 0 adds a ts query parameter that sets the event's
        // time, which the by-date test needs.
        call("PUT", "rooms/" + roomId + "/send/m.room.message/" + System.nanoTime() + (ts > 0 ? "?ts=" + ts : ""), bobToken,
                new JSONObject().put("msgtype", "m.text").put("body", text));
    }

    int received() {
        // Counts the messages DatabaseNew stored as received, which are the rows with type_kh = 1.
        return Integer.parseInt(value(db, "Select count(*) From tbl_tinnhanS Where type_kh = 1"));
    }

    @Before
    public void setUp() throws Exception {
        // Only the first setUp starts the server. Later tests reuse its port and URL, which stay
        // in the static fields.
        if (homeserver == null) {
            int port = freePort();
            homeserver = startStandIn(port, "matrix_homeserver.py", "alice:secret", "bob:pw");
            MatrixConstant.MATRIX_HOMESERVER = "http://127.0.0.1:" + port;
        }
        // The phone is in Vietnam: the reply counts the day's bets by the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        db = new DatabaseNew(RuntimeEnvironment.getApplication());
        aliceToken = login("alice", "secret");
        bobToken = login("bob", "pw");
        // Each test gets a new room. Bob joins it so that his messages are sent into it.
        roomId = call("POST", "createRoom", aliceToken, new JSONObject().put("name", "Phong A")).getString("room_id");
        call("POST", "join/" + roomId, bobToken, new JSONObject());
        // Customer A is linked to the room by its id, so the sync and the lookups map this room to
        // customer A and 0901.
        addCustomer(db, "A", "0901", "sms", roomId, "{}", TRA_LAI_DET);
        // An empty token makes the code log in with MATRIX_USER and MATRIX_PWD. Tests that call
        // MatrixClient without a sync set ACCESS_TOKEN themselves.
        MatrixConstant.ACCESS_TOKEN = "";
        MatrixConstant.MATRIX_USER = "alice";
        MatrixConstant.MATRIX_PWD = "secret";
    }

    @After
    public void tearDown() {
        // Stops any sync still running so that it cannot store messages during the next test.
        MatrixMessage.stopSync();
    }

    @AfterClass
    public static void stopHomeserver() {
        homeserver.destroy();
    }

    @Test
    public void matrixSyncStoresCustomersMessagesAndReplies() throws Exception {
        // First pass: a sync from an empty token logs alice in, and whoAmI gives her full user id
        // on the local server.
        MatrixClient.matrixSync(db, db, RuntimeEnvironment.getApplication());
        assertEquals("@alice:localhost", MatrixClient.whoAmI());
        // The one-second pause lets the sync get going before bob sends.
        Thread.sleep(1000);
        bobSays("det: 12,x100 34,x50", 0);
        // Bob's message arrives through the sync as customer A's, and TRA_LAI_DET makes
        // DatabaseNew reply by SMS to A's number, 0901.
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("0901", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(1, received());

        // Second pass: restarting with the token already set must keep that token, and the sync
        // must still deliver bob's next message, making 2 received.
        MatrixMessage.stopSync();
        String token = MatrixConstant.ACCESS_TOKEN;
        MatrixClient.matrixSync(db, db, RuntimeEnvironment.getApplication());
        assertEquals(token, MatrixConstant.ACCESS_TOKEN);
        Thread.sleep(1000);
        bobSays("det: 12,x10", 0);
        waitFor(() -> received() == 2);

        // Third pass: a wrong password, then an empty user name. Neither may yield a token, and
        // bob's third message must not be stored, so the count stays at 2.
        MatrixMessage.stopSync();
        MatrixConstant.ACCESS_TOKEN = "";
        MatrixConstant.MATRIX_PWD = "wrong";
        MatrixClient.matrixSync(db, db, RuntimeEnvironment.getApplication());
        MatrixConstant.MATRIX_USER = "";
        MatrixClient.matrixSync(db, db, RuntimeEnvironment.getApplication());
        bobSays("det: 12,x10", 0);
        // This is a fixed wait rather than waitFor, because the check is that nothing arrives.
        Thread.sleep(1500);
        assertEquals("", MatrixConstant.ACCESS_TOKEN);
        assertEquals(2, received());
    }

    @Test
    public void logoutEndsTheTokenAndTheSync() throws Exception {
        MatrixClient.matrixSync(db, db, RuntimeEnvironment.getApplication());
        // After logout, whoAmI is empty and no sync is left to store bob's message.
        MatrixClient.logout();
        assertEquals("", MatrixClient.whoAmI());
        bobSays("det: 12,x10", 0);
        Thread.sleep(1500);
        assertEquals(0, received());
    }

    @Test
    public void sentMessageIsAmongTheRoomsMessages() throws Exception {
        // sendMessage takes no token argument, so the test puts alice's token in MatrixConstant
        // first.
        MatrixConstant.ACCESS_TOKEN = aliceToken;
        MatrixClient.sendMessage(roomId, "Tra lai 1");
        // dir=b reads back from the newest event, so the message just sent is among the first
        // five.
        assertTrue(call("GET", "rooms/" + roomId + "/messages?dir=b&limit=5", aliceToken, null).toString().contains("Tra lai 1"));
    }

    @Test
    public void messagesForDateTakeThatVietnamDayOnlyAcrossPages() throws Exception {
        // start is midnight of the chosen day in Vietnam's zone. The messages at start - 1 ms and
        // at start + 24 h fall just outside that day.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        day.set(2026, Calendar.MARCH, 5, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        bobSays("hom truoc", start - 1);
        // There are 120 messages one minute apart, the last at start + 119 minutes, so all of them
        // fall within the day.
        for (int i = 0; i < 120; i++) bobSays("det: " + i, start + i * 60000L);
        bobSays("hom sau", start + 24 * 3600000L);
        MatrixConstant.ACCESS_TOKEN = aliceToken;
        // The month here is 1-based, so 3 means March, while Calendar.MARCH above has the value 2.
        ArrayList<MMessage> messages = MatrixClient.getMessagesForDate(db, roomId, 2026, 3, 5);
        assertEquals(120, messages.size());
        for (MMessage message : messages) {
            assertTrue(message.getBody().startsWith("det: "));
            // Each message carries the name and number of the customer linked to the room.
            assertEquals("A", message.getRoomName());
            assertEquals("0901", message.getSoDienThoai());
        }
    }

    @Test
    public void lookupsBySdtAndRoomId() {
        // Each lookup maps one way between a customer's number, name and room id.
        assertEquals("A", MatrixClient.getMatrixRoomNameBySdt(db, "0901"));
        assertEquals("A", MatrixClient.getMatrixRoomNameById(db, roomId));
        assertEquals(roomId, MatrixClient.getMatrixRoom(db, "0901"));
        assertEquals("0901", MatrixClient.getMatrixSdt(db, roomId));
        // An unknown number or room id gives an empty string rather than null.
        assertEquals("", MatrixClient.getMatrixRoomNameBySdt(db, "0999"));
        assertEquals("", MatrixClient.getMatrixRoomNameById(db, "!none:localhost"));
        assertEquals("", MatrixClient.getMatrixRoom(db, "0999"));
        assertEquals("", MatrixClient.getMatrixSdt(db, "!none:localhost"));
    }

    @Test
    public void roomsAreCreatedNamedListedAndRead() throws Exception {
        MatrixConstant.ACCESS_TOKEN = aliceToken;
        // These MatrixRoom calls report by printing, so System.out is captured as UTF-8. The
        // finally block restores it even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            MatrixRoom.createUnencryptedRoom(aliceToken, "Phong B");
            MatrixRoom.getRoomMembers(roomId, aliceToken);
            bobSays("xin chao", 0);
            MatrixRoom.fetchMessagesFromRoom(roomId, 10, "b");
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // The new room's id is read from the printed "Room ID: " line.
        Matcher created = Pattern.compile("Room ID: (\\S+)").matcher(text);
        assertTrue(created.find());
        assertEquals("Phong B", MatrixRoom.getRoomName(created.group(1)));
        // Both members are printed, each on a "- " line.
        assertTrue(text.contains("- @alice:localhost") && text.contains("- @bob:localhost"));
        // Fetched messages are printed as sender, colon, body.
        assertTrue(text.contains("@bob:localhost: xin chao"));
        String unnamed = call("POST", "createRoom", aliceToken, new JSONObject()).getString("room_id");
        // A room created without a name reads as "(no room name)".
        assertEquals("(no room name)", MatrixRoom.getRoomName(unnamed));
    }

    @Test
    public void filesIdsAndVietnamTime() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        File dest = Files.createTempDirectory("dest").toFile();
        Files.write(new File(src, "a.txt").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(src, "b.txt").toPath(), new byte[]{4});
        // copyFileOrDirectory copies the directory itself into dest, so the files are found under
        // dest/<src name>/.
        MatrixClient.copyFileOrDirectory(src.getPath(), dest.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dest, src.getName() + "/a.txt").toPath()));
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(dest, src.getName() + "/b.txt").toPath()));
        // dest/b does not exist yet, so copyFile has to create the parent directory.
        MatrixClient.copyFile(new File(src, "a.txt"), new File(dest, "b/c.txt"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dest, "b/c.txt").toPath()));

        HashSet<Long> ids = new HashSet<>();
        // 1000 calls must give 1000 distinct ids, each with at least 15 digits.
        for (int i = 0; i < 1000; i++) {
            long id = MatrixClient.generateSoDienThoai();
            assertTrue(String.valueOf(id).length() >= 15);
            ids.add(id);
        }
        assertEquals(1000, ids.size());
        // Epoch time 0 reads as 07:00:00 on the epoch's own day, because Vietnam is UTC+7.
        assertEquals("1970-01-01 07:00:00", MatrixClient.convertToVietnamTime(0));
    }
}
