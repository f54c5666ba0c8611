package tormeza.ldpro4;

import android.app.Activity;
import android.util.Log;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;

public class Util {
    private static final String TAG = "Util";

    public static TdApi.ProxyTypeMtproto getProxyTypeMtproto(String secret) {
        return new TdApi.ProxyTypeMtproto(secret);
    }

    /**
     * Adds the proxy to TDLib and enables it; an Error answer is only logged.
     */
    public static void addProxyTypeMtprotoFromServer(Activity activity, Client client, String server, int port,
                                                     TdApi.ProxyTypeMtproto proxyType) {
        client.send(new TdApi.AddProxy(server, port, true, proxyType), object -> {
            if (object instanceof TdApi.Error) {
                Log.e(TAG, "AddProxy " + server + ":" + port + " error: " + ((TdApi.Error) object).message);
            }
        });
    }

    /**
     * Enables the proxy; on Ok the listener, when given, runs on the UI thread.
     */
    public static void enableProxy(Activity activity, Client client, int proxyId, OnItemButtonClickListener listener) {
        client.send(new TdApi.EnableProxy(proxyId), object -> {
            if (object instanceof TdApi.Ok && listener != null) {
                activity.runOnUiThread(listener::onButtonClick);
            }
        });
    }
}
