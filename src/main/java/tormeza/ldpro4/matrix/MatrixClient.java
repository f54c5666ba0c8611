/*
 * Wraps the Matrix client API for the app and maps Matrix rooms to rows of tbl_kh_new. matrixSync
 * is the entry point: it checks the stored credentials, checks the saved token with whoAmI or gets
 * a new one with login, and then hands off to MatrixMessage.startSync. Each request reads and
 * writes the shared static ACCESS_TOKEN, MATRIX_USER and MATRIX_PWD in MatrixConstant, so login
 * must succeed before sendMessage or getMessagesForDate can authenticate. getMessagesForDate joins
 * a sync token, backward paging and the room lookups into one list of MMessage for a single
 * calendar day. The file and time helpers keep no state of their own.
 */
package tormeza.ldpro4.matrix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tormeza.ldpro4.data.Database;
import tormeza.ldpro4.data.DatabaseNew;

import static tormeza.ldpro4.matrix.MatrixConstant.ACCESS_TOKEN;
import static tormeza.ldpro4.matrix.MatrixConstant.MATRIX_HOMESERVER;
import static tormeza.ldpro4.matrix.MatrixConstant.MATRIX_PWD;
import static tormeza.ldpro4.matrix.MatrixConstant.MATRIX_USER;
import static tormeza.ldpro4.matrix.MatrixConstant.client;

/**
 * Static helpers for the Matrix client API on the homeserver MatrixConstant names, plus lookups
 * that map rooms to rows of tbl_kh_new.
 */
public class MatrixClient {
    private static final String TAG = "MatrixClient";
    private static final long START_TIME = System.currentTimeMillis();
    /**
     * Feeds the per-millisecond suffix in generateSoDienThoai and sendMessage's transaction ids.
     */
    private static final AtomicLong counter = new AtomicLong();

    /**
     * Chooses one of three paths. With an empty user or password it only prints a notice. With no
     * token it logs in and starts syncing only if login returns true. With a token it asks whoAmI
     * first; an empty user id means the token was rejected, so it logs in again before syncing.
     */
    public static void matrixSync(Database database, DatabaseNew databaseNew, Context context) {
        // Allows network calls on the calling thread, which may be the main thread; without this
        // StrictMode could reject the blocking requests below.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (MATRIX_USER.equals("") || MATRIX_PWD.equals("")) {
            System.out.println("Chưa có thông tin username & password");
        } else {
            try {
                if (ACCESS_TOKEN.equals("")) {
                    if (MatrixClient.login(MATRIX_USER, MATRIX_PWD, database)) {
                        MatrixMessage.startSync(MATRIX_USER, database, databaseNew, context);
                    }
                } else {
                    String userId = MatrixClient.whoAmI();
                    if (userId.equals("")) {
                        if (MatrixClient.login(MATRIX_USER, MATRIX_PWD, database)) {
                            MatrixMessage.startSync(MATRIX_USER, database, databaseNew, context);
                        }
                    } else {
                        MatrixMessage.startSync(MATRIX_USER, database, databaseNew, context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Checks the current ACCESS_TOKEN against the homeserver. Every failure, whether an HTTP
     * error, a missing body or an exception, collapses to an empty string, and matrixSync reads
     * that as "log in again".
     */
    public static String whoAmI() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Request request = new Request.Builder()
                .url(MATRIX_HOMESERVER + "/_matrix/client/v3/account/whoami")
                .addHeader("Authorization", "Bearer " + ACCESS_TOKEN)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                return json.optString("user_id", "");  // Trả về user_id nếu thành công
            } else {
                return "";  // Nếu phản hồi không thành công
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";  // Nếu có exception xảy ra
        }
    }
    /**
     * Password login. On success the server's access_token and full user_id replace the shared
     * statics, so MATRIX_USER then holds the id the server returned rather than the name typed in.
     * A reply without those keys makes getString throw, and the catch turns that into false.
     */
    public static boolean login(String user, String pwd, Database database) throws JSONException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject loginBody = new JSONObject();
        loginBody.put("type", "m.login.password");
        loginBody.put("user", user);
        loginBody.put("password", pwd);
        RequestBody body = RequestBody.create(loginBody.toString(), MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url(MATRIX_HOMESERVER + "/_matrix/client/r0/login")
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the success check so that the server's error text can be
            // printed on failure.
            String resStr = response.body().string();
            if (response.isSuccessful()) {
                JSONObject json = new JSONObject(resStr);
                String userId = json.getString("user_id");
                ACCESS_TOKEN = json.getString("access_token");
                MATRIX_USER = userId;
                MATRIX_PWD = pwd;
                System.out.println("Đăng nhập thành công: " + userId);
                return true;
            } else {
                System.out.println("Đăng nhập thất bại: " + resStr);
                return false;
            }

        } catch (Exception e) {System.out.println("Đăng nhập thất bại");
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Sends the logout with a fresh OkHttpClient, not the shared one. MatrixMessage.stopSync runs
     * only when the server accepts the logout; on an HTTP error the status code and body are only
     * printed.
     */
    public static void logout() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(new byte[0]); // POST không cần body
        Request request = new Request.Builder()
                .url(MATRIX_HOMESERVER + "/_matrix/client/r0/logout")
                .post(body)
                .addHeader("Authorization", "Bearer " + ACCESS_TOKEN)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                MatrixMessage.stopSync();
                System.out.println("✅ Logout thành công.");
            } else {
                System.out.println("❌ Logout thất bại. Mã lỗi: " + response.code());
                System.out.println("Phản hồi: " + response.body().string());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void sendMessage(String roomId, String message) {
        try {
            // Matrix treats a repeated transaction id from the same token as a retry of the same
            // event, so each message takes a new id, unique within the millisecond.
            String txnId = System.currentTimeMillis() + "-" + counter.incrementAndGet();
            // Room ids contain characters such as '!' and ':', which URLEncoder turns into %21 and
            // %3A so the id fits in a single path segment.
            String encodedRoomId = URLEncoder.encode(roomId, "UTF-8");
            String url = MATRIX_HOMESERVER + "/_matrix/client/v3/rooms/"
                    + encodedRoomId
                    + "/send/m.room.message/"
                    + txnId;
            JSONObject json = new JSONObject();
            json.put("msgtype", "m.text");
            json.put("body", message);
            RequestBody body = RequestBody.create(
                    json.toString(), MediaType.parse("application/json"));
            // The send endpoint takes PUT with the transaction id in the path. A failure is only
            // printed, so callers never learn whether the message went out.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + ACCESS_TOKEN)
                    .put(body)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String responseStr = response.body().string();
                if (response.isSuccessful()) {
                    Log.d("SendMessage", "Gửi tin nhắn thành công: " + responseStr);
                    System.out.println("Gửi tin nhắn thành công: " + responseStr);
                } else {
                    System.err.println("Lỗi gửi tin nhắn: " + response.code());
                    System.err.println("Chi tiết: " + responseStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The copy keeps the source's name under destDir. For a directory, the recursion passes that
     * path on as the new destDir, so each file keeps its own name. Exceptions, including a null
     * list from an unreadable directory, are printed and swallowed.
     */
    public static void copyFileOrDirectory(String srcDir, String destDir) {
        try {
            File src = new File(srcDir);
            File dest = new File(destDir, src.getName());
            // Nếu là thư mục
            if (src.isDirectory()) {
                String[] files = src.list();
                for (String file : files) {
                    copyFileOrDirectory(new File(src, file).getPath(), dest.getPath());
                }
            } else {
                copyFile(src, dest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates missing parent directories first. Opening a FileOutputStream truncates any existing
     * destination, so the copy overwrites the old file. transferFrom writes source.size() bytes
     * starting at position 0, and both channels are closed in the finally block even if the
     * transfer throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        if (!destFile.exists()) {
            destFile.createNewFile();
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) source.close();
            if (destination != null) destination.close();
        }
    }
    // Escapes single quotes so a value can be used inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * Reads only the first row that matches the phone number. A missing row, a null column or the
     * literal text "null" all return an empty string.
     */
    public static String getMatrixRoomNameBySdt(Database database, String sdt) {
        Cursor cursor=database.GetData("Select * From tbl_kh_new Where sdt = '"+escapeSql(sdt)+"'");
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            @SuppressLint("Range") String RoomName=cursor.getString(cursor.getColumnIndex("ten_kh"));
            if (RoomName!=null && !RoomName.equals("null")) {
                cursor.close();
                return RoomName;
            }
        }
        cursor.close();
        return "";
    }
    /**
     * Looks up by room_id instead of sdt, with the same first-row and "null" rules as
     * getMatrixRoomNameBySdt.
     */
    public static String getMatrixRoomNameById(Database database, String roomId) {
        Cursor cursor=database.GetData("Select * From tbl_kh_new Where room_id = '"+escapeSql(roomId)+"'");
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            @SuppressLint("Range") String RoomName=cursor.getString(cursor.getColumnIndex("ten_kh"));
            if (RoomName!=null && !RoomName.equals("null")) {
                cursor.close();
                return RoomName;
            }
        }
        cursor.close();
        return "";
    }
    /**
     * Returns the room_id bound to a phone number, or an empty string if there is none.
     * getMatrixSdt does the reverse lookup.
     */
    public static String getMatrixRoom(Database database, String sdt) {
        Cursor cursor=database.GetData("Select * From tbl_kh_new Where sdt = '"+escapeSql(sdt)+"'");
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            @SuppressLint("Range") String RoomId=cursor.getString(cursor.getColumnIndex("room_id"));
            if (RoomId!=null && !RoomId.equals("null")) {
                cursor.close();
                return RoomId;
            }
        }
        cursor.close();
        return "";
    }
    /**
     * Unlike the three lookups above, this one returns the sdt column as read, with no check
     * against null or the text "null"; an empty string comes back only when no row matches.
     */
    public static String getMatrixSdt(Database database, String roomId) {
        Cursor cursor=database.GetData("Select * From tbl_kh_new Where room_id = '"+escapeSql(roomId)+"'");
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            @SuppressLint("Range") String Sdt=cursor.getString(cursor.getColumnIndex("sdt"));
            cursor.close();
            return Sdt;
        }
        cursor.close();
        return "";
    }
    /**
     * Builds a numeric id from the current millisecond times 1000 plus the shared counter modulo
     * 1000, so up to 1000 calls in one millisecond get distinct values. The class lock makes the
     * clock read and the counter step one unit.
     */
    public static long generateSoDienThoai() {
        synchronized (MatrixClient.class) {
            long currentTime = System.currentTimeMillis() ;
            long uniqueId = (currentTime * 1000L + counter.incrementAndGet() % 1000L);
            // Pads short values to 15 digits by multiplying by a power of ten: for example
            // 123456789012 (12 digits) times 10^3 gives 123456789012000. A 13-digit millisecond
            // clock already yields 16 digits, so the padding does not apply then.
            if (String.valueOf(uniqueId).length()<15) {
                uniqueId= (long) (uniqueId*Math.pow(10,15-String.valueOf(uniqueId).length()));
            }
            return uniqueId;
        }
    }
    /**
     * Uses a fixed GMT+07:00 offset rather than a zone rule. A new SimpleDateFormat per call means
     * no formatter instance is shared between threads, since SimpleDateFormat is not thread-safe.
     */
    public static String convertToVietnamTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+07:00")); // Chuyển sang múi giờ VN
        return sdf.format(date);
    }
    public static String convertToVietnamDate(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+07:00")); // Chuyển sang múi giờ VN
        return sdf.format(date);
    }
    /**
     * Collects the room's m.room.message events for one day in Asia/Ho_Chi_Minh time. It starts at
     * the latest sync token and walks back through history 100 events per page. Events newer than
     * the day are skipped while paging goes on, and the first event older than the day stops the
     * walk. Messages come back newest first.
     */
    public static ArrayList<MMessage> getMessagesForDate(Database database, String roomId, int year, int month, int day) throws IOException, JSONException {
        ArrayList<MMessage> messageArrayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        // Calendar months start at 0, so month 3 becomes index 2. The MILLISECOND field set on the
        // next line stays 0 for the end-of-day set as well.
        calendar.set(year, month - 1, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startMillis = calendar.getTimeInMillis();
        calendar.set(year, month - 1, day, 23, 59, 59);
        long endMillis = calendar.getTimeInMillis();
        // Fetches a fresh sync position; without it there is no point from which to page back, so
        // the method returns an empty list.
        String token = getInitialSyncToken(ACCESS_TOKEN);
        if (token == null) {
            System.out.println("Không thể lấy initial sync token");
            return messageArrayList;
        }
        // The room name and phone number are looked up once here and copied into every MMessage
        // built below.
        String RoomName = getMatrixRoomNameById(database, roomId);
        String Sdt = getMatrixSdt(database, roomId);
        boolean reachedEnd = false;
        while (!reachedEnd) {
            String url = MATRIX_HOMESERVER + "/_matrix/client/r0/rooms/"
                    + URLEncoder.encode(roomId, "UTF-8") + "/messages?dir=b&from="
                    + URLEncoder.encode(token, "UTF-8") + "&limit=100";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + ACCESS_TOKEN)
                    .get()
                    .build();
            // A non-success status ends the search and returns whatever was gathered so far.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                System.out.println("Lỗi khi gọi /messages: " + response.code());
                response.close();
                return messageArrayList;
            }
            JSONObject json = new JSONObject(response.body().string());
            JSONArray chunk = json.optJSONArray("chunk");
            // The token is moved to "end" before the chunk is checked, so the next request
            // continues from where this page stopped. If the key is missing, optString gives an
            // empty string, and the check at the bottom of the loop exits before that value is
            // used.
            token = json.optString("end");
            if (chunk == null || chunk.length() == 0) break;
            for (int i = 0; i < chunk.length(); i++) {
                JSONObject event = chunk.getJSONObject(i);
                long ts = event.optLong("origin_server_ts", 0);
                // Events with no origin_server_ts are skipped instead of being compared against
                // the day's bounds.
                if (ts == 0) continue;
                // Events arrive newest first, so the first one before the start of the day means
                // every later event on this page and after it is older too.
                if (ts < startMillis) {
                    reachedEnd = true;
                    break;
                }
                if (ts <= endMillis) {
                    String type = event.optString("type");
                    if ("m.room.message".equals(type)) {
                        String sender = event.optString("sender");
                        JSONObject content = event.optJSONObject("content");
                        String body = content.optString("body");
                        System.out.println("[" + sender + "] " + body);
                        messageArrayList.add(new MMessage(roomId, RoomName, body, sender, ts, Sdt));
                    }
                }
            }
            // Stops when the server returns no further page token, even if the start of the day
            // was not reached.
            if (!json.has("end")) break;
        }
        return messageArrayList;
    }
    /**
     * Calls /sync with timeout=0 so the server replies at once rather than waiting for new events.
     * Its next_batch marks the present moment, from which getMessagesForDate pages backwards. It
     * returns null on an HTTP error and an empty string if next_batch is absent.
     */
    private static String getInitialSyncToken(String accessToken) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url(MATRIX_HOMESERVER + "/_matrix/client/r0/sync?timeout=0")
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }
        JSONObject json = new JSONObject(response.body().string());
        return json.optString("next_batch");
    }
}
