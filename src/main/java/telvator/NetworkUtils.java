/*
 * Reports the active network's estimated downstream bandwidth in kbps, caching the
 * ConnectivityManager in a static field.
 */
package telvator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public abstract class NetworkUtils {
    public static ConnectivityManager connectivityManager;

    public static int getDownstreamBandwidthKbps(Context context) {
        // The Context is used only on the first call; later calls reuse the cached manager.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // Without an active network there are no capabilities: 0, Android's unknown bandwidth.
        if (networkCapabilities == null) {
            return 0;
        }

        return networkCapabilities.getLinkDownstreamBandwidthKbps();
    }
}
