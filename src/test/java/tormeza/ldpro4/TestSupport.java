package tormeza.ldpro4;

import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;

import tormeza.ldpro4.data.Database;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: stand-ins from stubs/ on free ports of this machine, waiting while the main
 * looper turns, and the rows a user's data would hold.
 */
public class TestSupport {
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts python3 stubs/SCRIPT on the port and waits until it accepts connections.
     */
    public static Process startStandIn(int port, String script, String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "python3";
        command[1] = new File("stubs", script).getPath();
        command[2] = String.valueOf(port);
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        waitFor(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return process;
    }

    /**
     * Turns the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static TdApi.Proxy[] proxies(Client client) throws Exception {
        CompletableFuture<TdApi.Object> answer = new CompletableFuture<>();
        client.send(new TdApi.GetProxies(), answer::complete);
        return ((TdApi.Proxies) answer.get(10, TimeUnit.SECONDS)).proxies;
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static void addCustomer(Database db, String ten_kh, String sdt, String use_app, String room_id,
                                   String cai_dat, String tra_lai) {
        db.getWritableDatabase().execSQL("Insert Into tbl_kh_new Values (?,?,?,?,0,?,?)",
                new Object[]{ten_kh, sdt, use_app, room_id, cai_dat, tra_lai});
    }

    /**
     * Stores a received message of today and analyses and details it, as MatrixMessage does.
     */
    public static int receive(Database db, String ten_kh, String sdt, int so_tin_nhan, String text) {
        db.getWritableDatabase().execSQL("Insert Into tbl_tinnhanS Values (null,?,'08:00:00',1,?,?,'sms',?,?,?,?,'ko',0,0,0,null)",
                new Object[]{today(), ten_kh, sdt, so_tin_nhan, text, text, text});
        int id = Integer.parseInt(value(db, "Select max(id) From tbl_tinnhanS"));
        db.Update_TinNhanGoc(id, 1);
        db.NhapSoChiTiet(id);
        return id;
    }

    /**
     * The first column of the query's first row.
     */
    public static String value(Database db, String sql) {
        Cursor rs = db.GetData(sql);
        rs.moveToFirst();
        String value = rs.getString(0);
        rs.close();
        return value;
    }

    public static final String TRA_LAI_DET = "{\"danDet\": \"12,34\", \"soDet\": \"{\\\"12\\\":30,\\\"34\\\":0}\"}";
}
