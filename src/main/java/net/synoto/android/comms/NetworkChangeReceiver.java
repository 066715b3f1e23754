/*
 * Reacts to network-change broadcasts: when ConnectivityChecker reports a connected network it
 * logs that and asks TicketUtils to expire activated tickets; otherwise it only logs.
 */
package net.synoto.android.comms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.synoto.android.util.TicketUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (ConnectivityChecker.isNetworkConnected()) {
            timber.log.Timber.d("ConnectionHelper: User isConnected");
            TicketUtils.expireActivatedTickets(context);
        }else {
            timber.log.Timber.d("ConnectionHelper: User notConnected");
        }
    }
}
