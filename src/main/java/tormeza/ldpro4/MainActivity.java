/*
 * Starts the app and keeps its background parts running until the activity is destroyed. onCreate
 * reads the Matrix login from the settings row, creates the TDLib client, shows a status TextView,
 * starts the MTProto proxy checker and a proxy fetch, starts the Matrix sync, and schedules a
 * one-second ticker. The ticker and NotificationNewReader share json_Tinnhan: the reader sets a
 * chat's Time to 0 on each notification, and the ticker counts it up and sends that chat's "OK"
 * texts once it has been quiet long enough. onDestroy stops the checker, the ticker and the sync.
 */
package tormeza.ldpro4;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;
import org.json.JSONException;
import org.json.JSONObject;

import tormeza.ldpro4.data.Database;
import tormeza.ldpro4.data.DatabaseNew;
import tormeza.ldpro4.matrix.FetchProxiesTask;
import tormeza.ldpro4.matrix.MTProtoProxyChecker;
import tormeza.ldpro4.matrix.MatrixClient;
import tormeza.ldpro4.matrix.MatrixConstant;
import tormeza.ldpro4.matrix.MatrixMessage;

public class MainActivity extends Activity {
    /**
     * Static, so sendMessage and other classes reach the same client; the update handler given to
     * Client.create ignores every update.
     */
    public static Client client;
    /**
     * Chat name → {"Time": seconds since the chat's last notification, reply text: "OK", …}.
     */
    public static JSONObject json_Tinnhan = new JSONObject();

    Database database;
    DatabaseNew databaseNew;
    TextView txtProxyStatus;
    MTProtoProxyChecker proxyChecker;
    /**
     * Bound to the main looper, so the ticker runs on the UI thread; onDestroy removes the ticker
     * through this same handler.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each second: counts up every chat's Time and, once it is above 3, sends its waiting texts.
     */
    final Runnable tinNhanTicker = new Runnable() {
        @Override
        public void run() {
            try {
                // The keys are copied into a list first, so the loop does not walk the live key
                // set while it puts entries back.
                Iterator<String> chats = json_Tinnhan.keys();
                ArrayList<String> lsChat = new ArrayList<>();
                while (chats.hasNext()) lsChat.add(chats.next());
                for (String chat : lsChat) {
                    // getString gives JSON text whether the value is stored as an object or as
                    // text; the parsed copy is changed and put back below.
                    JSONObject jo_tinnhan = new JSONObject(json_Tinnhan.getString(chat));
                    jo_tinnhan.put("Time", jo_tinnhan.getInt("Time") + 1);
                    // Example: a notification sets Time to 0; the ticks make it 1, 2, 3, then 4,
                    // and only on the fourth tick are the texts sent.
                    if (jo_tinnhan.getInt("Time") > 3) {
                        Iterator<String> keys = jo_tinnhan.keys();
                        ArrayList<String> lsText = new ArrayList<>();
                        while (keys.hasNext()) lsText.add(keys.next());
                        for (String text : lsText) {
                            // Only values equal to "OK" are sent; Time holds a number, so it never
                            // matches. Each sent text is removed, so it goes out once, even when
                            // the reader keeps no action for the chat.
                            if (jo_tinnhan.optString(text).equals("OK")) {
                                new NotificationNewReader().NotificationWearReader(chat, text);
                                jo_tinnhan.remove(text);
                            }
                        }
                    }
                    json_Tinnhan.put(chat, jo_tinnhan);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new Database(this);
        databaseNew = new DatabaseNew(this);
        Login.Imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Columns 1 to 3 are matrix_user, matrix_pwd and matrix_homeserver. An empty homeserver
        // keeps the MatrixConstant default. This must run before matrixSync below.
        Cursor setting = database.GetData("Select * From tbl_setting");
        if (setting.moveToFirst()) {
            MatrixConstant.MATRIX_USER = setting.getString(1);
            MatrixConstant.MATRIX_PWD = setting.getString(2);
            if (setting.getString(3).length() > 0) MatrixConstant.MATRIX_HOMESERVER = setting.getString(3);
        }
        setting.close();
        client = Client.create(object -> {
        }, null, null);

        txtProxyStatus = new TextView(this);
        setContentView(txtProxyStatus);
        // The lambda reads the proxyChecker field when it is called, so the field is set by then
        // even though it is assigned after the lambda.
        OnItemButtonClickListener listener = () -> {
            proxyChecker.stop();
            proxyChecker.start();
        };
        proxyChecker = new MTProtoProxyChecker(client, this, txtProxyStatus, listener);
        proxyChecker.start();
        new FetchProxiesTask(database, this, listener).execute();
        MatrixClient.matrixSync(database, databaseNew, this);
        handler.postDelayed(tinNhanTicker, 1000);
    }

    @Override
    protected void onDestroy() {
        proxyChecker.stop();
        handler.removeCallbacks(tinNhanTicker);
        MatrixMessage.stopSync();
        super.onDestroy();
    }

    /**
     * Returns "" when there is no settings row or its link is null.
     */
    public static String Get_link(Database db) {
        Cursor setting = db.GetData("Select link From tbl_setting");
        String link = setting.moveToFirst() && setting.getString(0) != null ? setting.getString(0) : "";
        setting.close();
        return link;
    }

    public static void sendMessage(long chatId, String text) {
        TdApi.InputMessageContent content = new TdApi.InputMessageText(new TdApi.FormattedText(text, null), null, false);
        // Sends plain text with no reply target or send options; a null result handler means the
        // answer is ignored.
        client.send(new TdApi.SendMessage(chatId, 0, null, null, null, content), null);
    }
}
