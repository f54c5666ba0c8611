/*
 * Polls TDLib every ten seconds through a Handler, shows proxy health in a TextView, and switches
 * to another proxy when a ping looks bad. Each round asks for the proxy list; if none is enabled
 * it clears the status and stops polling, otherwise it pings every enabled proxy. An Ok or
 * sub-second reply shows "Proxy alive", while a slow, error or unexpected reply shows "Proxy down"
 * and enables another proxy through Util.enableProxy. The static lsProxiesDown list remembers
 * failed ids across rounds and is cleared by any good ping. start() bumps the round counter and
 * posts the first run; stop() removes pending runs.
 */
package tormeza.ldpro4.matrix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;

import tormeza.ldpro4.OnItemButtonClickListener;
import tormeza.ldpro4.Util;

public class MTProtoProxyChecker {
    final Client tdClient;
    /**
     * Created without a Looper argument, so it binds to the Looper of the constructing thread;
     * that thread must have one, and pingRunnable runs on it.
     */
    final Handler handler = new Handler();
    private final String TAG = "MTProtoProxyChecker";
    Activity context;
    TextView txtProxyStatus;
    /**
     * Holds the id of the last enabled proxy whose ping was sent; the ping callbacks read this
     * field when they run.
     */
    int proxyId;
    /**
     * Static, so it is shared by every checker and survives stop() and start().
     */
    public static ArrayList<Integer> lsProxiesDown=new ArrayList<>();
    /**
     * Passed on to Util.enableProxy when a switch happens.
     */
    OnItemButtonClickListener listener;
    /**
     * Counts start() calls, so that a "none enabled" answer to a round before a restart stops
     * nothing.
     */
    volatile int rounds;

    public MTProtoProxyChecker(Client tdClient, Activity context, TextView txtProxyStatus,
                               OnItemButtonClickListener listener) {
        this.tdClient = tdClient;
        this.context = context;
        this.txtProxyStatus = txtProxyStatus;
        this.listener=listener;
    }

    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedule the ping after 10 seconds, before asking, so that a stop() from the reply
            // removes it.
            handler.postDelayed(this, 10000);
            // Snapshot of the counter taken when this round's request is sent; the reply compares
            // it with the current value.
            final int round = rounds;
            // Send the getProxies request to get the list of proxies
            tdClient.send(new TdApi.GetProxies(), object -> {
                // Three outcomes: a proxy list, a TDLib error, or any other object.
                if (object instanceof TdApi.Proxies) {
                    TdApi.Proxies proxies = (TdApi.Proxies) object;

                    // Check if any proxy is enabled
                    boolean hasEnabledProxy = false;
                    // An empty list leaves hasEnabledProxy false, so polling stops.
                    for (TdApi.Proxy proxy : proxies.proxies) {
                        if (proxy.isEnabled) {
                            hasEnabledProxy = true;
                            break;
                        }

                    }
                    if(!hasEnabledProxy){
                        // Example: start() makes rounds 1 and sends a request, then stop() and
                        // start() make rounds 2; the late "none enabled" reply carries round 1, 1
                        // != 2, so it returns without clearing the text or stopping the new cycle.
                        if (round != rounds) return;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtProxyStatus.setText("");
                            }
                        });
                        Log.d(TAG,"Proxy disable all");
                        // This also removes the run scheduled at the top of this round.
                        stop();
                        return;
                    }
                    else{
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtProxyStatus.setText("Connecting...");
                                txtProxyStatus.setTextColor(Color.BLUE);
                            }
                        });
                    }
                    // If there are enabled proxies, go through each and ping them
                    for (TdApi.Proxy proxy : proxies.proxies) {
                        if (proxy.isEnabled) {
                            Log.d("ProxyCheck", "Enabled proxy: ID=" + proxy.id
                                    + ", server=" + proxy.server + ", port=" + proxy.port);
                           proxyId = proxy.id;
                            // Ping the proxy by sending pingProxy request
                            TdApi.PingProxy pingProxy = new TdApi.PingProxy(proxyId);

                            tdClient.send(pingProxy, pingResult -> {
                                // Nếu nhận được kết quả thành công (Ok)
                                if (pingResult instanceof TdApi.Ok) {
                                    Log.d(TAG,"Enabled proxy: "+proxyId +" is alive");
                                    lsProxiesDown.clear();
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtProxyStatus.setText("Proxy alive");
                                            txtProxyStatus.setTextColor(Color.WHITE);
                                        }
                                    });
                                }
                                else if(pingResult instanceof TdApi.Seconds) {
                                    // The reply gives the round-trip time in seconds as a double.
                                    double ping= ((TdApi.Seconds) pingResult).seconds;
                                    Log.d("ProxyPing", "Proxy ID " + proxyId + " ping = " + ping + "s");

                                    // Check if ping is within acceptable range
                                    if (ping < 1) {
                                        Log.d("ProxyPing", "Proxy is responsive");
                                        Log.d(TAG,"Enabled proxy: "+proxyId +" is alive");
                                        lsProxiesDown.clear();
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                txtProxyStatus.setText("Proxy alive");
                                                txtProxyStatus.setTextColor(Color.WHITE);
                                            }
                                        });
                                    } else {
                                        Log.d("ProxyPing", "Proxy is slow or might be unresponsive");
                                        Log.d(TAG,"Enabled proxy: "+proxyId +" is down");
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                txtProxyStatus.setText("Proxy down");
                                                txtProxyStatus.setTextColor(Color.RED);
                                                // Enables the first listed proxy that differs and is
                                                // not known down, and records the failing id, so
                                                // repeated bad pings of that id switch only once.
                                                for (TdApi.Proxy p2 : proxies.proxies) {
                                                    // Example: proxies 5, 7, 9 with proxyId 5 and an
                                                    // empty list: 5 is skipped, 7 passes, so 5 is
                                                    // recorded and 7 enabled; on the next bad ping of 5,
                                                    // contains(5) is true for every entry and nothing is
                                                    // enabled.
                                                    if(p2.id!=proxyId && !lsProxiesDown.contains(proxyId) && !lsProxiesDown.contains(p2.id)){
                                                        lsProxiesDown.add(proxyId);
                                                        Util.enableProxy(context, tdClient, p2.id,listener);
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                // Nếu kết quả trả về là Error (Lỗi), tức là không có phản hồi từ proxy
                                else if(pingResult instanceof TdApi.Error){
                                    TdApi.Error error = (TdApi.Error) pingResult;
                                    // Xử lý khi không ping được
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtProxyStatus.setText("Proxy down");
                                            txtProxyStatus.setTextColor(Color.RED);
                                        }
                                    });
                                    for (TdApi.Proxy p2 : proxies.proxies) {
                                        if(p2.id!=proxyId && !lsProxiesDown.contains(proxyId) && !lsProxiesDown.contains(p2.id)){
                                            lsProxiesDown.add(proxyId);
                                            Util.enableProxy(context, tdClient, p2.id,listener);
                                            break;
                                        }
                                    }
                                    Log.e(TAG, "Enabled proxy: " + proxyId + " error: " + error.message);
                                }
                                else {
                                    // Any other reply type is handled like an error: show down,
                                    // then try the same switch.
                                    Log.d(TAG,"Unexpected response: " + pingResult.getClass().getSimpleName());
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtProxyStatus.setText("Proxy down");
                                            txtProxyStatus.setTextColor(Color.RED);
                                        }
                                    });

                                    for (TdApi.Proxy p2 : proxies.proxies) {
                                        // Nếu tìm thấy một proxy khác không phải proxy hiện tại
                                        if (p2.id != proxyId && !lsProxiesDown.contains(proxyId) && !lsProxiesDown.contains(p2.id)) {
                                            lsProxiesDown.add(proxyId);
                                            // Bật proxy tiếp theo trong danh sách
                                            Util.enableProxy(context, tdClient, p2.id,listener);
                                            break; // Dừng vòng lặp sau khi bật proxy khác
                                        }
                                    }
                                }
                            });

                        }

                    }
                } else if (object instanceof TdApi.Error) {
                    TdApi.Error error = (TdApi.Error) object;
                    Log.e("ProxyCheck", "getProxies error: " + error.message);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtProxyStatus.setText("Unknown Proxy");
                            txtProxyStatus.setTextColor(Color.RED);
                        }
                    });
                } else {
                    Log.d("ProxyCheck", "Unexpected response: " + object.getClass().getSimpleName());
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtProxyStatus.setText("Unknown Proxy");
                            txtProxyStatus.setTextColor(Color.RED);
                        }
                    });
                }
            });
        }
    };

    /**
     * Calling start() while already polling posts a second chain, each rescheduling itself, which
     * doubles the polling rate until stop().
     */
    public void start() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtProxyStatus.setText("Connecting...");
                txtProxyStatus.setTextColor(Color.RED);
            }
        });
        // Incremented before posting, so the first run snapshots the new round number.
        rounds++;
        handler.post(pingRunnable);
    }

    /**
     * Also called from a TDLib reply, hence the UI update through runOnUiThread; removeCallbacks
     * drops every pending run of pingRunnable but not replies already on their way, which may
     * still change the text.
     */
    public void stop() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtProxyStatus.setText("");
            }
        });
        handler.removeCallbacks(pingRunnable);
    }

}
