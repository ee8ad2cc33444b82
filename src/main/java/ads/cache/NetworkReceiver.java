/*
 * A broadcast receiver that tells its owning connectivity monitor to stop monitoring whenever it
 * receives an intent.
 */
package ads.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NetworkReceiver extends BroadcastReceiver {
   public final NetworkConnectivityMonitor owner;

   public NetworkReceiver(NetworkConnectivityMonitor monitor) {
      this.owner = monitor;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // The intent's contents are never checked, so every delivery triggers the stop.
      NetworkConnectivityMonitor.stopMonitoring(this.owner);
   }
}
