/*
 * Keeps one process-wide application Context and answers whether a network is connected.
 */
package com.normevio.adexeynau;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Utils
{
    /**
     * The application Context, handed in by AudioCacheService.onCreate.
     */
    static Context context;

    private Utils()
    {
    }

    static void setContext(final Context newContext)
    {
        // The application Context is stored rather than the one passed in, so a service or
        // activity is not held after it is destroyed.
        context = newContext.getApplicationContext();
    }

    public static boolean isActiveNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no ConnectivityManager and having no active network both count as offline.
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return (info != null && info.isConnected());
    }
}
