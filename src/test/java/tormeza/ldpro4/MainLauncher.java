package tormeza.ldpro4;

import android.os.Looper;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import tormeza.ldpro4.data.Database;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): runs MainActivity under Robolectric, the Android host here. It does the
 * host's part only: the settings row from -D values, the activity's life, the main looper turning
 * in real time for -Dseconds, and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        new Database(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "Update tbl_setting Set link = ?, matrix_user = ?, matrix_pwd = ?, matrix_homeserver = ?",
                new Object[]{System.getProperty("link", ""), System.getProperty("matrix.user", ""),
                        System.getProperty("matrix.password", ""), System.getProperty("matrix.homeserver", "")});
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        String shown = null;
        long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String screen = controller.get().txtProxyStatus.getText().toString();
            if (!screen.equals(shown)) System.out.println("Screen: " + (shown = screen));
        }
        controller.pause().stop().destroy();
    }
}
