/*
 * Passes every broadcast Intent to one listener registered through setOnReciveListener. When no
 * listener is set, broadcasts are ignored.
 */
package solnelia.elsif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

    private onDataReceived onReceived = null;
    @Override
    // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
    public void onReceive(Context context, Intent intent) {
        if (onReceived!=null)
            onReceived.onReceived(intent);

    }
    public interface onDataReceived {
        public abstract void onReceived(Intent intent);
    };
    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnReciveListener(onDataReceived onReceived) {
        this.onReceived = onReceived;
    }
}
