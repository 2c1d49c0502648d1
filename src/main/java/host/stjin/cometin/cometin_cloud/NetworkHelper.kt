/*
 * Talks to the cloud API through one shared Volley queue and tracks repeated cloud failures.
 * getCometinCloudLinkInfo sends the stored UUID as a header to a session-check endpoint. A body of
 * exactly "0" unlinks the device on Volley's worker thread and reports false to the callback,
 * while any other body reports true. setCometinCloudError keeps a failure counter in CacheManager
 * and, after more than four failures in a row, notifies the user and unlinks the device.
 */
package host.stjin.cometin.cometin_cloud

import android.content.Context
import android.widget.Toast

import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import host.stjin.cometin.R
import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.notifications.NotificationHelper
import host.stjin.cometin.ui.cometin_cloud.CometinCloudFragment

import java.nio.charset.Charset

class NetworkHelper(private val context: Context) {

    companion object {
        /**
         * This is double-checked locking: the unlocked read is the fast path, and the re-check
         * inside the lock makes sure only one queue is ever created. Using applicationContext
         * keeps the queue from holding on to an activity.
         */
        @Volatile
        private var sharedQueue: RequestQueue? = null

        fun getRequestQueue(context: Context): RequestQueue =
            sharedQueue ?: synchronized(this) {
                sharedQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedQueue = it }
            }
    }


    fun getCometinCloudLinkInfo(callback: CometinCloudFragment.VolleyCallback) {
        // Constructing the helper may itself unlink the device when cloud access is missing, which
        // clears the UUID and sends this call down the toast branch.
        val preferenceHelper = CometinCloudPreferenceHelper(context)

        val UUID: String? = preferenceHelper.getUUID()

        // Neither case sends a request, and the callback is never invoked.
        if (UUID == null || UUID == "") {
            Toast.makeText(
                context,
                context.getString(R.string.cometin_cloud_not_configured),
                Toast.LENGTH_SHORT
            ).show()
        } else {

            val URL = "https://api.app.example/v1/app/checkifsessionexists.php"

            val requestQueue = getRequestQueue(context)
            // The success listener is empty because deliverResponse is overridden to call the
            // callback. On a network error only a toast is shown, and the callback is not called.
            val stringRequest: StringRequest = object : StringRequest(

                Method.GET, URL, Response.Listener { _: String? -> }, Response.ErrorListener { error: VolleyError? ->
                    Toast.makeText(
                        context,
                        context.getString(R.string.something_went_wrong_verifying_cloud),
                        Toast.LENGTH_SHORT
                    ).show()
                }) {
                // This runs before delivery, so the local unlink is finished by the time the
                // callback sees false.
                override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {

                    // If session was expired
                    if (String(response!!.data, Charset.defaultCharset()) == "0") {
                        preferenceHelper.unlinkDevice()
                        preferenceHelper.disableAllCometinCloudModules()
                    }
                    return super.parseNetworkResponse(response)
                }

                override fun deliverResponse(response: String?) {
                    // Only an exact "0" counts as an expired session; for example, "1" or an empty
                    // body yields true.
                    callback.onSuccess(response != "0")
                    super.deliverResponse(response)
                }

                override fun getHeaders(): Map<String, String?> {
                    val params: MutableMap<String, String?> = HashMap()
                    // UUID is captured from the enclosing call and was already checked to be
                    // non-empty.
                    params["COMETIN_UUID"] = UUID
                    return params
                }
            }

            requestQueue.add(stringRequest)
        }
    }

    /**
     * Starting from 0, five failures in a row raise the count to 5, and the fifth one exceeds 4
     * and triggers the alert. Any success resets the count to 0, and unlinkDevice also resets it
     * through clearCometinCloudCache.
     */
    fun setCometinCloudError(didSucceed: Boolean) {
        val cacheManager = CacheManager(context)
        val preferenceHelper = CometinCloudPreferenceHelper(context)

        if (didSucceed) {
            cacheManager.putCacheInt("cometin_cloud_error_count", 0)
        } else {
            cacheManager.putCacheInt(
                "cometin_cloud_error_count",
                cacheManager.getCacheInt("cometin_cloud_error_count") + 1
            )
            // Reading back right after apply sees the new value, because apply updates the
            // in-memory copy immediately.
            if (cacheManager.getCacheInt("cometin_cloud_error_count") > 4) {
                val notificationHelper = NotificationHelper(context)
                notificationHelper.cometinCloudErrorCountExceededNotification()

                preferenceHelper.unlinkDevice()
            }
        }


    }
}
