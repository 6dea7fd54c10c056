/*
 * Checks that NetworkUtils reports the active network's downstream bandwidth, and that HisLog
 * filters by level, against Robolectric's captured log. setUp builds a player through newEngine,
 * which also resets NetworkUtils' manager field and the minimum log level. It then clears the
 * captured log so only this test's lines are counted.
 */
package telvator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class BandwidthAndLogTest {

    public PlayerController controller;

    @Before
    public void setUp() throws Exception {
        controller = PlayerTestSupport.newEngine().TelvaTor_CreatePlayer(true, false, false, false, 0);
        ShadowLog.clear();
    }

    @Test
    public void downstreamBandwidthIsWhatTheActiveNetworkReports() {
        ConnectivityManager connectivity = (ConnectivityManager) controller.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(12000);
        // The bandwidth is attached to whichever network Robolectric reports as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        assertEquals(12000, NetworkUtils.getDownstreamBandwidthKbps(controller.activity));

        // No active network: nothing to report, as Android reports an unknown bandwidth.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertEquals(0, NetworkUtils.getDownstreamBandwidthKbps(controller.activity));
    }

    @Test
    public void theLogFilterDropsLevelsBelowTheMinimumAndEverythingAtFive() {
        // With the minimum at 3, levels 1 and 2 are dropped and 3 and 4 come out as warning and
        // error, so two entries.
        HisLog.minLogLevel = 3;
        for (int level = 1; level <= 4; level++) {
            HisLog.log(level, "level " + level);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("STREAMKIT");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("STREAMKIT: level 3", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("STREAMKIT: level 4", logs.get(1).msg);

        // A minimum of 5 drops even level 4, so the count stays at two. newEngine restores the
        // minimum to 1 for later tests.
        HisLog.minLogLevel = 5;
        HisLog.log(4, "dropped");
        assertEquals(2, ShadowLog.getLogsForTag("STREAMKIT").size());
    }
}
