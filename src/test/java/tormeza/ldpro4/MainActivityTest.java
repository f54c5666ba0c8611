/*
 * Creates MainActivity under Robolectric and checks that onCreate built DatabaseNew and the static
 * TDLib client, and that the status view shows "Connecting..." right after create.
 */
package tormeza.ldpro4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startCreatesItsPartsAndShowsTheCheckerStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertNotNull(activity.databaseNew);
        assertNotNull(MainActivity.client);
        assertEquals("Connecting...", activity.txtProxyStatus.getText().toString());
    }
}
