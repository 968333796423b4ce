/*
 * Forwards to the activity's registerReceiver overload that takes a flags argument and returns
 * what that call returns.
 */
package solnelia.elsif;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class frmRecibosInsReceiverFlags
{
    public static Intent registerReceiverWithFlags(frmRecibosIns messagereceiver, BroadcastReceiver receiver, IntentFilter intentfilter, int flags){
        return messagereceiver.registerReceiver(receiver, intentfilter, flags);
    }
}
