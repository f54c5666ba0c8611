/*
 * Static helpers call a Matrix homeserver's client REST API to create a room, list joined members,
 * print a page of messages and read a room's name. Each builds a request against
 * MatrixConstant.MATRIX_HOMESERVER, runs it synchronously on the calling thread and parses the
 * JSON reply with org.json. The first two take the token as an argument and build their own
 * client; the last two use MatrixConstant.ACCESS_TOKEN. Except for getRoomName, results and
 * failures are printed rather than returned or thrown.
 */
package tormeza.ldpro4.matrix;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixRoom {

    /**
     * Posts the name with the private_chat preset, then prints the new room_id on a 2xx reply, or
     * the status code and body otherwise. A reply without room_id throws, and the exception is
     * caught and printed. The room id is not returned.
     */
    public static void createUnencryptedRoom(String accessToken, String roomName) {
        try {
            OkHttpClient client = new OkHttpClient();

            JSONObject json = new JSONObject();
            json.put("name", roomName);
            json.put("preset", "private_chat"); // tạo phòng riêng tư nhưng không encrypt

            RequestBody body = RequestBody.create(
                    json.toString(), MediaType.parse("application/json")
            );

            Request request = new Request.Builder()
                    .url(MatrixConstant.MATRIX_HOMESERVER + "/_matrix/client/r0/createRoom")
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            // The body is read once, before the status check, so both branches can use it; an
            // OkHttp body can be consumed only once.
            String responseBody = response.body().string();

            if (response.isSuccessful()) {
                JSONObject resJson = new JSONObject(responseBody);
                String roomId = resJson.getString("room_id");
                System.out.println("Tạo phòng thành công. Room ID: " + roomId);
            } else {
                System.err.println("Tạo phòng thất bại: " + response.code());
                System.err.println("Lỗi: " + responseBody);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getRoomMembers(String roomId, String accessToken) {
        try {
            OkHttpClient client = new OkHttpClient();

            // Percent-encoding turns the '!' and ':' in a room id into %21 and %3A, so they stay
            // inside one path segment.
            String encodedRoomId = URLEncoder.encode(roomId, "UTF8");
            String url = MatrixConstant.MATRIX_HOMESERVER + "/_matrix/client/v3/rooms/" + encodedRoomId + "/members";

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .get()
                    .build();

            Response response = client.newCall(request).execute();
            String responseBody = response.body().string();

            if (response.isSuccessful()) {
                JSONObject jsonResponse = new JSONObject(responseBody);
                JSONArray chunk = jsonResponse.getJSONArray("chunk");

                System.out.println("Danh sách thành viên trong phòng:");
                for (int i = 0; i < chunk.length(); i++) {
                    JSONObject member = chunk.getJSONObject(i);
                    String userId = member.getString("state_key");
                    JSONObject content = member.getJSONObject("content");
                    String membership = content.getString("membership");

                    if ("join".equals(membership)) {
                        System.out.println("- " + userId);
                    }
                }
            } else {
                System.err.println("Lỗi lấy thành viên: " + response.code());
                System.err.println("Chi tiết: " + responseBody);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Prints up to limit events read in the given dir as "[origin_server_ts] sender: body", with
     * the timestamp in raw milliseconds. An event without content.body prints an empty body. A
     * missing sender or timestamp throws, and the catch ends the loop.
     */
    public static void fetchMessagesFromRoom(String roomId, int limit, String direction) throws IOException {
        try {
            // addQueryParameter encodes each value, so limit 20 and dir b become ?limit=20&dir=b.
            HttpUrl url = HttpUrl.parse(MatrixConstant.MATRIX_HOMESERVER + "/_matrix/client/v3/rooms/" + roomId + "/messages").newBuilder()
                    .addQueryParameter("limit", String.valueOf(limit))
                    .addQueryParameter("dir", direction) // 'b' là backward, 'f' là forward
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + MatrixConstant.ACCESS_TOKEN)
                    .get()
                    .build();


            // try-with-resources closes the response on every path, including the early return.
            try (Response response = MatrixConstant.client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    System.out.println("Lỗi: " + response.code());
                    System.out.println(response.body().string());
                    return;
                }

                String jsonData = response.body().string();
                JSONObject json = new JSONObject(jsonData);
                JSONArray chunk = json.getJSONArray("chunk");

                System.out.println("== Messages ==");
                for (int i = 0; i < chunk.length(); i++) {
                    JSONObject ev = chunk.getJSONObject(i);
                    String type = ev.getString("type");
                    String sender = ev.getString("sender");
                    long ts = ev.getLong("origin_server_ts");

                    String body = "";
                    if (ev.has("content")) {
                        JSONObject content = ev.getJSONObject("content");
                        if (content.has("body")) {
                            body = content.getString("body");
                        }
                    }

                    System.out.printf("[%s] %s: %s\n", ts, sender, body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name field of the m.room.name state event. A non-2xx reply or an absent name
     * gives "(no room name)", and any exception gives "(error)".
     */
    public static String getRoomName(String roomId) {
        String url = MatrixConstant.MATRIX_HOMESERVER + "/_matrix/client/v3/rooms/" + roomId + "/state/m.room.name";
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + MatrixConstant.ACCESS_TOKEN)
                .get()
                .build();

        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) return "(no room name)";
            JSONObject json = new JSONObject(response.body().string());
            return json.optString("name", "(no room name)");
        } catch (Exception e) {
            return "(error)";
        }
    }
}
