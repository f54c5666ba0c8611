/*
 * Downloads a JSON array of proxy entries on a background thread and registers each one with the
 * shared TDLib client on the main thread. doInBackground builds a GET URL from the base link
 * returned by MainActivity.Get_link(db) and the device id, reads the whole body, and maps each
 * object's server, port and secret to a ProxyInfo. onPostExecute turns each secret into an MTProto
 * proxy type and adds it, then notifies the listener and shows a toast when anything came back.
 * Failures are only printed, so the result may be empty or partial.
 */
package tormeza.ldpro4.matrix;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.drinkless.tdlib.TdApi;
import org.json.JSONArray;
import org.json.JSONObject;

import tormeza.ldpro4.Login;
import tormeza.ldpro4.MainActivity;
import tormeza.ldpro4.OnItemButtonClickListener;
import tormeza.ldpro4.Util;
import tormeza.ldpro4.data.Database;

public class FetchProxiesTask extends AsyncTask<Void, Void, List<ProxyInfo>> {
    Database db;
    Activity context;
    OnItemButtonClickListener listener;
    public FetchProxiesTask(Database db, Activity context, OnItemButtonClickListener listener) {
        this.db = db;
        this.context = context;
        this.listener=listener;
    }
    @Override
    protected List<ProxyInfo> doInBackground(Void... voids) {
        List<ProxyInfo> proxies = new ArrayList<>();
        HttpURLConnection urlConnection = null;
        try {
            // The query carries the device identifier from Login.Imei.
            URL url = new URL(MainActivity.Get_link(db) + "/json_proxies.php?imei=" + Login.Imei);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops the line breaks, so the body is joined into one string; JSON parsing
            // tolerates that outside string values.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            JSONArray jsonArray = new JSONArray(result.toString());
            // getString and getInt throw on a missing or mistyped key, which ends the loop;
            // entries parsed before that stay in the list and are returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String server = obj.getString("server");
                int port = obj.getInt("port");
                String secret = obj.getString("secret");
                proxies.add(new ProxyInfo(server, port, secret));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return proxies;
    }

    @Override
    protected void onPostExecute(List<ProxyInfo> proxies) {
        super.onPostExecute(proxies);
        // An empty list registers nothing and shows no toast, but the listener still fires.
        for (ProxyInfo p : proxies) {
            Log.d("Proxy", "Proxies from server - " + p.server + ":" + p.port);
            TdApi.ProxyTypeMtproto proxyType = Util.getProxyTypeMtproto(p.secret);
            Util.addProxyTypeMtprotoFromServer(context,MainActivity.client, p.server, p.port, proxyType);
        }
        // onPostExecute already runs on the main thread, so runOnUiThread executes this Runnable
        // at once.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!=null)
                    listener.onButtonClick();
                if (!proxies.isEmpty())
                    Toast.makeText(context,"Đã thêm danh sách proxy từ máy chủ!", Toast.LENGTH_LONG).show();
            }
        });

    }
}
