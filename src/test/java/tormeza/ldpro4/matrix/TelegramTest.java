/*
 * Robolectric tests of the app's Telegram code. They cover FetchProxiesTask loading a proxy list
 * from a server into the TDLib client, MTProtoProxyChecker watching the enabled proxy and failing
 * over, a reply to a Telegram customer sent through MainActivity.client, and ProxyMonitor
 * reporting a dead proxy. The Client on the classpath pings a proxy by opening a TCP connection to
 * it. So an open ServerSocket acts as a live proxy, and a port from freePort() acts as a dead one.
 * listenerRuns counts calls of the listener given to a task or checker, and the tests wait on it
 * to know that a run has ended.
 */
package tormeza.ldpro4.matrix;

import android.app.Activity;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tormeza.ldpro4.MainActivity;
import tormeza.ldpro4.Util;
import tormeza.ldpro4.data.DatabaseNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tormeza.ldpro4.TestSupport.TRA_LAI_DET;
import static tormeza.ldpro4.TestSupport.addCustomer;
import static tormeza.ldpro4.TestSupport.freePort;
import static tormeza.ldpro4.TestSupport.proxies;
import static tormeza.ldpro4.TestSupport.receive;
import static tormeza.ldpro4.TestSupport.startStandIn;
import static tormeza.ldpro4.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class TelegramTest {
    Activity activity;
    DatabaseNew db;
    TextView status;
    /**
     * One counter serves every task and checker in a test, so the waits compare it with a value
     * taken earlier.
     */
    final AtomicInteger listenerRuns = new AtomicInteger();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new DatabaseNew(RuntimeEnvironment.getApplication());
        status = new TextView(activity);
        // lsProxiesDown is static and outlives a test, so it is emptied before each one.
        MTProtoProxyChecker.lsProxiesDown.clear();
    }

    private void fetchProxies(String link) throws Exception {
        // FetchProxiesTask reads the list's address from the link column of tbl_setting.
        db.getWritableDatabase().execSQL("Update tbl_setting Set link = ?", new Object[]{link});
        // A new client for each fetch, so the proxies found afterwards come from this fetch only.
        MainActivity.client = Client.create(null, null, null);
        // The count is taken before execute() so that the wait ends on this task's listener call,
        // not on an earlier one.
        int runs = listenerRuns.get();
        new FetchProxiesTask(db, activity, listenerRuns::incrementAndGet).execute();
        waitFor(() -> listenerRuns.get() > runs);
    }

    @Test
    public void proxyListFromTheServerIsAddedToTheClient() throws Exception {
        int port = freePort();
        Process server = startStandIn(port, "proxy_server.py");
        try {
            fetchProxies("http://127.0.0.1:" + port);
        } finally {
            server.destroy();
        }
        // The reference list is read from stubs/proxies.json. The added proxies must match it in
        // length, in order, and in server and port.
        JSONArray listed = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/proxies.json"))));
        TdApi.Proxy[] added = proxies(MainActivity.client);
        assertEquals(listed.length(), added.length);
        for (int i = 0; i < listed.length(); i++) {
            assertEquals(listed.getJSONObject(i).getString("server"), added[i].server);
            assertEquals(listed.getJSONObject(i).getInt("port"), added[i].port);
        }
        // The toast text is Vietnamese and is compared word for word.
        assertEquals("Đã thêm danh sách proxy từ máy chủ!", ShadowToast.getTextOfLatestToast());

        // Nothing is served on this port. The fetch adds no proxies to the new client, but its
        // listener still runs, making 2 runs in all.
        fetchProxies("http://127.0.0.1:" + freePort());
        assertEquals(0, proxies(MainActivity.client).length);
        assertEquals(2, listenerRuns.get());
    }

    @Test
    public void checkerShowsAliveOrFailsOverAndStopsWithNoneEnabled() throws Exception {
        try (ServerSocket alive = new ServerSocket(0)) {
            Client client = Client.create(null, null, null);
            // A single proxy on a port that accepts connections, so the checker shows "Proxy
            // alive".
            Util.addProxyTypeMtprotoFromServer(activity, client, "127.0.0.1", alive.getLocalPort(), Util.getProxyTypeMtproto("dd00"));
            MTProtoProxyChecker checker = new MTProtoProxyChecker(client, activity, status, listenerRuns::incrementAndGet);
            checker.start();
            waitFor(() -> status.getText().toString().equals("Proxy alive"));
            checker.stop();

            // A dead proxy is added next and ends up checked. The checker shows "Proxy down",
            // fails over to the first proxy, which ends enabled, and calls the listener once.
            Util.addProxyTypeMtprotoFromServer(activity, client, "127.0.0.1", freePort(), Util.getProxyTypeMtproto("dd01"));
            checker.start();
            waitFor(() -> listenerRuns.get() == 1);
            assertEquals("Proxy down", status.getText().toString());
            assertTrue(proxies(client)[0].isEnabled);
            checker.stop();

            // With a client that has no proxies, the status is cleared to an empty string.
            Client empty = Client.create(null, null, null);
            checker = new MTProtoProxyChecker(empty, activity, status, null);
            checker.start();
            waitFor(() -> status.getText().toString().equals(""));
            // A proxy added after the checker has found none is not picked up. After 11 seconds of
            // main-looper time the status is still empty.
            Util.addProxyTypeMtprotoFromServer(activity, empty, "127.0.0.1", alive.getLocalPort(), Util.getProxyTypeMtproto("dd02"));
            ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals("", status.getText().toString());

            // Two down in a row: the second failover goes on to the untried third, not back to the first.
            MTProtoProxyChecker.lsProxiesDown.clear();
            Client three = Client.create(null, null, null);
            for (int port : new int[]{freePort(), freePort(), alive.getLocalPort()}) {
                Util.addProxyTypeMtprotoFromServer(activity, three, "127.0.0.1", port, Util.getProxyTypeMtproto("dd03"));
            }
            Util.enableProxy(activity, three, 1, null);
            MTProtoProxyChecker[] restarting = new MTProtoProxyChecker[1];
            // The listener restarts the checker after each failover. The one-element array lets
            // the lambda refer to the checker before it is assigned.
            restarting[0] = new MTProtoProxyChecker(three, activity, status, () -> {
                restarting[0].stop();
                restarting[0].start();
            });
            restarting[0].start();
            waitFor(() -> status.getText().toString().equals("Proxy alive"));
            // The third proxy, at index 2, is the live one and ends enabled.
            assertTrue(proxies(three)[2].isEnabled);
            restarting[0].stop();

            // A restart made while a "none enabled" answer is on its way keeps polling.
            Client late = Client.create(null, null, null);
            CountDownLatch busy = new CountDownLatch(1);
            // The client runs requests one at a time on a single thread. This handler blocks that
            // thread until busy is counted down, so every later request, including the checker's
            // GetProxies and the AddProxy below, is answered only after the restart.
            late.send(new TdApi.GetProxies(), answer -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
            TextView shown = new TextView(activity);
            MTProtoProxyChecker restarted = new MTProtoProxyChecker(late, activity, shown, null);
            restarted.start();
            ShadowLooper.idleMainLooper();
            Util.addProxyTypeMtprotoFromServer(activity, late, "127.0.0.1", alive.getLocalPort(), Util.getProxyTypeMtproto("dd04"));
            restarted.stop();
            restarted.start();
            busy.countDown();
            // Only the AddProxy below was added to this client, so it holds exactly one proxy.
            assertEquals(1, proxies(late).length);
            waitFor(() -> shown.getText().toString().equals("Proxy alive"));
            restarted.stop();
        }
    }

    @Test
    public void telegramCustomerGetsTheReplyThroughSendMessage() throws Exception {
        AtomicReference<TdApi.Message> sent = new AtomicReference<>();
        // The client hands each sent message back as an UpdateNewMessage on its own thread. The
        // AtomicReference carries it to the test thread.
        MainActivity.client = Client.create(update -> {
            if (update instanceof TdApi.UpdateNewMessage) sent.set(((TdApi.UpdateNewMessage) update).message);
        }, null, null);
        // The customer's channel is "TL", and the chat id is the customer's number, so the reply
        // goes to chat 777000111 through MainActivity.client.
        addCustomer(db, "T", "777000111", "TL", "", "{}", TRA_LAI_DET);
        db.TralaiSO(receive(db, "T", "777000111", 1, "det: 12,x100 34,x50"));
        waitFor(() -> sent.get() != null);
        assertEquals(777000111L, sent.get().chatId);
        // The chat gets the same reply text as the SMS customer in DatabaseNewTest.
        assertEquals("Tra lai 1:\ndet: 12,x70 34,x50", ((TdApi.MessageText) sent.get().content).text.text.trim());
    }

    @Test
    public void proxyMonitorReportsADownProxy() throws Exception {
        // TARGET_HOST is static and is set to loopback here.
        ProxyPinger.TARGET_HOST = "127.0.0.1";
        AtomicReference<Boolean> alive = new AtomicReference<>();
        // The port comes from freePort(), and the first report the listener gets is expected to be
        // false.
        ProxyMonitor monitor = new ProxyMonitor("127.0.0.1", freePort());
        monitor.setProxyStatusListener(alive::set);
        monitor.startMonitoring();
        waitFor(() -> alive.get() != null);
        monitor.stopMonitoring();
        assertFalse(alive.get());
    }
}
