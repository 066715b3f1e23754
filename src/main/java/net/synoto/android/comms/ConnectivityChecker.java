/*
 * Reports whether an active network is connected, using the system connectivity service from the
 * held application context; a missing service or no active network gives false.
 */
package net.synoto.android.comms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.synoto.android.locator.AppContextHolder;

public class ConnectivityChecker {

    public static boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    }
}
