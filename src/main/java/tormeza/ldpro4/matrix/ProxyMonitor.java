/*
 * Checks a SOCKS proxy through ProxyPinger on one background thread, at once and then every 10
 * seconds. Each result is posted to the main looper, which calls the listener, if set, on every
 * check, not only on changes. Starting again stops the running scheduler first.
 */
package tormeza.ldpro4.matrix;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProxyMonitor {
    public static final boolean ENABLE_PROXY = true;
    public  interface ProxyStatusListener {
        void onProxyStatusChanged(boolean isAlive);
    }

    private String proxyHost;
    private int proxyPort;
    private ScheduledExecutorService scheduler;
    private Handler mainThreadHandler;

    private ProxyStatusListener listener;

    public ProxyMonitor(String host, int port) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public void setProxyStatusListener(ProxyStatusListener listener) {
        this.listener = listener;
    }

    public void startMonitoring() {
        if (scheduler != null && !scheduler.isShutdown()) {
            stopMonitoring();
        }

        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            boolean alive = ProxyPinger.pingProxy(proxyHost, proxyPort);

            // Call listener trong main thread
            mainThreadHandler.post(() -> {
                if (listener != null) {
                    listener.onProxyStatusChanged(alive);
                }

                System.out.println("Proxy " + proxyHost + ":" + proxyPort + " is alive: " + alive);
            });

        }, 0, 10, TimeUnit.SECONDS);
    }

    public void stopMonitoring() {
        if (scheduler != null) {
            // Results already queued on the main thread may still reach the listener after this
            // returns.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
