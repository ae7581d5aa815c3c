/*
 * Answers whether the device has a connected active network, asking the system ConnectivityManager
 * afresh on each call.
 */
package com.torrevia.toddlerteasers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector
{
    private final Context _context;

    public ConnectionDetector(Context context)
    {
        _context = context;
    }

    public boolean isConnectingToInternet()
    {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network comes back as null and counts as offline.
        return info != null && info.isConnected();
    }
}
