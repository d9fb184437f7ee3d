/*
 * Answers whether a URL's host can be reached right now in two steps: a cheap check of the
 * system's active network, then a name lookup bounded by LOOKUP_TIMEOUT_MS. The class holds no
 * state, and each call that gets past the first check starts one new thread.
 */
package com.solmevo.lechuza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class LechuCheckNetwork {

    private static final long LOOKUP_TIMEOUT_MS = 3000;

    /**
     * True when the active network is connected and the URL's host resolves. The lookup runs on a
     * thread of its own, since Android forbids network access on the UI thread.
     */
    public static boolean isInternetAvailableForHost(Context context, String url) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, or one that is not connected, this returns false at once and no
        // lookup runs.
        if ( info == null || !info.isConnected() ) {
            return false;
        }
        final String host = Uri.parse(url).getHost();
        FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(new Callable<InetAddress>() {
            @Override
            public InetAddress call() throws Exception {
                return InetAddress.getByName(host);
            }
        });
        new Thread(lookup).start();
        try {
            // Blocks the caller for up to 3000 ms; a timeout, an unknown host or an interruption
            // all land in the catch and give false, so a slow resolver reads as offline.
            lookup.get(LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
