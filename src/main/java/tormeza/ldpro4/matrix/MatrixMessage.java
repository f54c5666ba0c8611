/*
 * Runs one daemon thread that long-polls the Matrix /sync endpoint, using ACCESS_TOKEN,
 * MATRIX_HOMESERVER and the shared HTTP client from MatrixConstant. Each answer's next_batch
 * becomes the next call's since. For every joined room, each m.room.message event from another
 * sender in a room known to the database goes to NhanTinNhan. NhanTinNhan inserts the message and
 * runs the analysis, detail, DatabaseNew update and reply steps in that order. Errors are printed,
 * and the loop pauses 3 seconds before asking again from the same position.
 */
package tormeza.ldpro4.matrix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Iterator;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tormeza.ldpro4.data.Database;
import tormeza.ldpro4.data.DatabaseNew;

import static tormeza.ldpro4.matrix.MatrixConstant.ACCESS_TOKEN;
import static tormeza.ldpro4.matrix.MatrixConstant.MATRIX_HOMESERVER;
import static tormeza.ldpro4.matrix.MatrixConstant.client;

/**
 * The Matrix receive loop: long-polls /sync and stores each new message of a customer's room as a
 * received message, then analyses it and sends the auto-return reply.
 */
public class MatrixMessage {
    /**
     * The long-poll wait in milliseconds: when nothing new arrives, the server holds the request
     * up to this long.
     */
    private static final int SYNC_TIMEOUT_MS = 5000;
    private static final int RETRY_PAUSE_MS = 3000;
    /**
     * The bet types for which updateSoCTs runs once per received message.
     */
    private static final String[] LOAI_XIEN = {"xi", "xn", "xg", "xq"};
    /**
     * The running loop's thread; null when stopped. A loop ends once it is no longer this one.
     */
    private static Thread syncThread;

    public static synchronized void startSync(String user, Database database, DatabaseNew databaseNew, Context context) {
        // A second call while a loop runs does nothing; after stopSync a new loop may start.
        if (syncThread != null) return;
        syncThread = new Thread(() -> sync(user, database, databaseNew), "MatrixSync");
        syncThread.setDaemon(true);
        syncThread.start();
    }

    /**
     * Clearing the field makes isRunning false for the old thread, so it ends at its next check;
     * the interrupt ends a retry pause at once.
     */
    public static synchronized void stopSync() {
        if (syncThread != null) syncThread.interrupt();
        syncThread = null;
    }

    private static synchronized boolean isRunning() {
        // Compares by identity, so an old thread that outlives a restart sees false and stops.
        return syncThread == Thread.currentThread();
    }

    private static void sync(String user, Database database, DatabaseNew databaseNew) {
        String since = null;
        while (isRunning()) {
            HttpUrl.Builder url = HttpUrl.parse(MATRIX_HOMESERVER + "/_matrix/client/r0/sync").newBuilder()
                    .addQueryParameter("timeout", since == null ? "0" : String.valueOf(SYNC_TIMEOUT_MS));
            if (since != null) url.addQueryParameter("since", since);
            Request request = new Request.Builder()
                    .url(url.build())
                    .addHeader("Authorization", "Bearer " + ACCESS_TOKEN)
                    .get()
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String resStr = response.body().string();
                // A non-2xx answer takes the same retry path as a network error. since is left
                // unchanged, so the same batch is asked for again.
                if (!response.isSuccessful()) throw new Exception("sync " + response.code() + ": " + resStr);
                JSONObject json = new JSONObject(resStr);
                // The first answer only gives the position: history is not imported.
                if (since != null && isRunning()) {
                    JSONObject rooms = json.optJSONObject("rooms");
                    JSONObject join = rooms == null ? null : rooms.optJSONObject("join");
                    Iterator<String> roomIds = join == null ? null : join.keys();
                    while (roomIds != null && roomIds.hasNext()) {
                        String roomId = roomIds.next();
                        JSONObject timeline = join.getJSONObject(roomId).optJSONObject("timeline");
                        JSONArray events = timeline == null ? new JSONArray() : timeline.optJSONArray("events");
                        for (int i = 0; events != null && i < events.length(); i++) {
                            JSONObject event = events.getJSONObject(i);
                            // Skips non-message events and the account's own messages, so its
                            // replies do not come back as input.
                            if (!"m.room.message".equals(event.optString("type")) || user.equals(event.optString("sender"))) continue;
                            String roomName = MatrixClient.getMatrixRoomNameById(database, roomId);
                            // An empty name means the room belongs to no known customer.
                            if (roomName.equals("")) continue;
                            MMessage mMessage = new MMessage(roomId, roomName, event.getJSONObject("content").optString("body"),
                                    event.optString("sender"), event.optLong("origin_server_ts"),
                                    MatrixClient.getMatrixSdt(database, roomId));
                            NhanTinNhan(mMessage, database, databaseNew);
                        }
                    }
                }
                // since advances only after the whole answer has been handled; a failure midway
                // asks for this batch again.
                since = json.getString("next_batch");
            } catch (Exception e) {
                System.out.println("Matrix sync lỗi: " + e);
                try {
                    Thread.sleep(RETRY_PAUSE_MS);
                } catch (InterruptedException ie) {
                    // An interrupt during the pause ends the loop.
                    return;
                }
            }
        }
    }

    /**
     * Stores the message as received (type_kh 1), then handles it the way the app handles every
     * message: analysis, detail rows, the xiên multiplier and the auto-return reply.
     */
    private static void NhanTinNhan(MMessage mMessage, Database database, DatabaseNew databaseNew) {
        Cursor customer = database.getReadableDatabase().rawQuery("Select use_app From tbl_kh_new Where room_id = ?",
                new String[]{mMessage.getRoomId()});
        customer.moveToFirst();
        String useApp = customer.getString(0);
        customer.close();
        String ngay = MatrixClient.convertToVietnamDate(mMessage.getOrigin_server_ts());
        // Keeps the text from index 11 on, the part after the date.
        String gio = MatrixClient.convertToVietnamTime(mMessage.getOrigin_server_ts()).substring(11);
        Cursor rsMax = database.getReadableDatabase().rawQuery("Select max(so_tin_nhan) From tbl_tinnhanS " +
                "Where ngay_nhan = ? And ten_kh = ? And type_kh = 1", new String[]{ngay, mMessage.getRoomName()});
        rsMax.moveToFirst();
        // max is NULL for a customer's first message of the day, and getInt reads that as 0,
        // giving 1. With messages 1 and 2 already stored today, the next is 3.
        int stt = rsMax.getInt(0) + 1;
        rsMax.close();

        ContentValues values = new ContentValues();
        values.put("ngay_nhan", ngay);
        values.put("gio_nhan", gio);
        values.put("type_kh", 1);
        values.put("ten_kh", mMessage.getRoomName());
        values.put("so_dienthoai", mMessage.getSoDienThoai());
        values.put("use_app", useApp);
        values.put("so_tin_nhan", stt);
        values.put("nd_goc", mMessage.getBody());
        values.put("nd_sua", mMessage.getBody());
        // The original, edited and analysed text all start as the body; Update_TinNhanGoc reads
        // nd_phantich.
        values.put("nd_phantich", mMessage.getBody());
        values.put("phat_hien_loi", "ko");
        values.put("tinh_tien", 0);
        values.put("ok_tn", 0);
        values.put("del_sms", 0);
        // insert returns the new row id, or -1 when the insert fails.
        int id = (int) database.getWritableDatabase().insert("tbl_tinnhanS", null, values);
        System.out.println("Matrix: tin nhắn " + stt + " của " + mMessage.getRoomName() + ": " + mMessage.getBody());

        // NhapSoChiTiet must follow Update_TinNhanGoc, because it reads the phan_tich written
        // there; the reply comes last.
        database.Update_TinNhanGoc(id, 1);
        database.NhapSoChiTiet(id);
        databaseNew.updateTinNhanS(mMessage.getSoDienThoai(), stt, ngay, 1);
        for (String the_loai : LOAI_XIEN) {
            databaseNew.updateSoCTs(mMessage.getSoDienThoai(), stt, ngay, the_loai, 1);
        }
        databaseNew.TralaiSO(id);
    }
}
