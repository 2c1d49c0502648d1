/*
 * Reports whether the active network runs over Wi-Fi or cellular, and, when given an activity,
 * asks the user to connect if it does not.
 */
package host.stjin.cometin.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings.Panel

object NetworkTools {
    fun isNetworkAvailable(context: Context, activity: Activity? = null): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = connMgr.getNetworkCapabilities(connMgr.activeNetwork)
        // Without an activity the check stays silent. With one, on Android Q and later the system
        // internet connectivity panel opens with request code 545, so the outcome returns to that
        // activity's onActivityResult.
        if (activity != null) {
            if (networkCapabilities == null ||
                !(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ))
            ) {
                // It currently also doesn't connect to a available vpn (so if the local network is not available, and there is a vpn connection, it will still ask)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    activity.startActivityForResult(
                        Intent(Panel.ACTION_INTERNET_CONNECTIVITY),
                        545
                    )
                }
            }
        }
        // A null capability set (no active network) or a network with neither transport, such as
        // Ethernet, returns false.
        return (networkCapabilities != null &&
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                )))
    }
}
