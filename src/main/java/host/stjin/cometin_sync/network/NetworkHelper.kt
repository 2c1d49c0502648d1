/*
 * Sends notifications, shared content and note changes from the device to a remote HTTP API, and
 * pulls the note list back. Every public method first reads the account UUID from
 * CometinCloudPreferenceHelper. When that UUID is null or empty, the method shows a toast and
 * calls Services.stopAndDisableModule instead of sending anything. Otherwise it builds a Volley
 * StringRequest that carries the UUID and key as headers, plus a JSON body for POSTs, and adds it
 * to the queue from CloudNetworkHelper.getRequestQueue. Replies are judged by their text, and the
 * outcome is passed on through setCometinCloudError, toasts, a cache entry and the caller's
 * callback.
 */
package host.stjin.cometin_sync.network

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.cometin_cloud.NetworkHelper as CloudNetworkHelper
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_sync.R
import host.stjin.cometin_sync._BOOT.Services
import host.stjin.cometin_sync.notes.NotesManager
import host.stjin.cometin_sync.notifications.NotificationHelper
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

/**
 * Holds only the Context. Every method builds its own preference and cloud helpers, so each call
 * sees the current UUID and key. Methods return as soon as the request is queued, and the results
 * arrive later through the Volley listeners.
 */
class NetworkHelper(private val context: Context) {
    /**
     * Callback for getNotes. onFinishedGetting fires only after Volley delivers a parsed response,
     * whether the notes were stored or the reply was "0". It does not fire on a network error or
     * when the UUID is missing.
     */
    interface NoteNetworkActionCallback {
        fun onFinishedGetting()
    }

    /**
     * Callback for editNote, newNote and deleteNote. For each queued request, exactly one matching
     * method fires, with true only for a reply that method accepts. If the UUID is missing, none
     * of these methods is called.
     */
    interface NoteCallback {
        fun onEditedNote(success: Boolean)
        fun onDeletedNote(success: Boolean)
        /**
         * response holds the new note's id on success and is null on every failure path.
         */
        fun onAddedNote(success: Boolean, response: String?)
    }


    /**
     * Posts a notification's app, title and content. Only a reply of exactly "1" records success
     * and caches the content. Any other reply, or a network error, shows a toast instead.
     */
    fun sendNotification(notification_app: String, notification_title: String, notification_content: String) {
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)
        val uuid = cometinCloudPreferenceHelper.getUUID()
        // Created up front so the listeners can record success or failure on it once the reply
        // arrives.
        val baseCloudNetworkHelper = CloudNetworkHelper((context))

        // The body is turned into a fixed string once, here, and getBody captures that string, so
        // every send of this request uses the same bytes.
        val jsonBody = JSONObject()
        jsonBody.put("notification_title", notification_title)
        jsonBody.put("notification_content", notification_content)
        jsonBody.put("notification_app", notification_app)
        val params = jsonBody.toString()

        // Null and empty both count as not configured. For example, a UUID of "" skips the request
        // entirely and disables the module.
        if (uuid != null && uuid != "") {
            val requestQueue: RequestQueue = CloudNetworkHelper.getRequestQueue(context)
            val stringRequest: StringRequest = object : StringRequest(
                Method.POST, "https://api.cometin.example/v1/app/setnotificationcontentv2.php",
                Response.Listener { response ->
                    if (response != "1") {
                        // Any text other than "1" counts as a rejected sync, including an empty
                        // reply or "0".
                        Log.out(context, "sendNotification();responseisnot1", "cometin_sync", response.toString(), true)
                        Toast.makeText(
                            context,
                            context.getString(R.string.something_went_wrong_syncing_your_notification),
                            Toast.LENGTH_SHORT
                        ).show()

                        // false is passed for a rejected reply and true for an accepted one. The
                        // network-error listener below leaves this flag unchanged.
                        baseCloudNetworkHelper.setCometinCloudError(false)
                    } else {
                        //Mark that something went right
                        baseCloudNetworkHelper.setCometinCloudError(true)
                        // Written only after a confirmed "1", so this cache key holds the last
                        // notification content the server accepted.
                        CacheManager(context).putCache("cometin_sync_last_notification_text", notification_content)
                    }
                },
                Response.ErrorListener { error ->
                    Log.out(context, "sendNotification();responseerror", "cometin_sync", error.toString(), true)
                    // The error path shows the same toast as a rejected reply but touches neither
                    // the cloud error flag nor the cache.
                    Toast.makeText(
                        context,
                        context.getString(R.string.something_went_wrong_syncing_your_notification),
                        Toast.LENGTH_SHORT
                    ).show()
                }) {
                // Volley reads these headers when it sends the request. uuid was checked non-null
                // above, so the smart cast lets it go straight into the map.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["COMETIN_UUID"] = uuid
                    // The key is read from preferences when the headers are built, not when the
                    // request object was created.
                    headers["ENC_KEY"] = cometinCloudPreferenceHelper.getEncKey().toString()
                    return headers
                }

                // Declares the body as UTF-8 JSON, which matches the bytes getBody produces.
                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }

                override fun getBody(): ByteArray {
                    return try {
                        params.toByteArray(Charsets.UTF_8)
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params, "utf-8")
                        ByteArray(0)
                    }
                }
            }
            // The cloud's shared queue runs several network threads, so requests from separate
            // calls are not ordered against each other.
            requestQueue.add(stringRequest)

        } else {
            // The not-configured message comes from the shared resources, not this module's. The
            // module is then stopped and disabled.
            Toast.makeText(context, context.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured), Toast.LENGTH_SHORT).show()
            Services.stopAndDisableModule(context)
        }
    }

    /**
     * Sends shared content to the paired PC. The sending-to-PC notification is dismissed on every
     * outcome. activity is finished only after an accepted "1" reply, so after a failure the user
     * stays on the screen.
     */
    fun sendShareContent(share_content: String, share_type: Int, activity: Activity) {
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)
        val uuid = cometinCloudPreferenceHelper.getUUID()
        val notificationHelper = NotificationHelper(context)
        val baseCloudNetworkHelper = CloudNetworkHelper((context))

        if (uuid != null && uuid != "") {

            val jsonBody = JSONObject()
            jsonBody.put("share_content", share_content)
            // share_type goes in as a JSON number, not a string. For example, 2 is sent as
            // "share_type":2.
            jsonBody.put("share_type", share_type)
            val params = jsonBody.toString()

            val requestQueue: RequestQueue = CloudNetworkHelper.getRequestQueue(context)
            val stringRequest: StringRequest = object : StringRequest(
                Method.POST, "https://api.cometin.example/v1/app/setsharecontent.php",
                Response.Listener { response ->
                    if (response != "1") {
                        // A reply other than "1" is a rejection: it is logged, a toast is shown,
                        // the progress notification is dismissed and failure is flagged.
                        Log.out(context, "sendShareContent();responseisnot1", "cometin_sync", response.toString(), true)
                        Toast.makeText(
                            context,
                            context.getString(R.string.something_went_wrong_sending_that_to_your_pc),
                            Toast.LENGTH_SHORT
                        ).show()
                        notificationHelper.dismissCometinSyncSendingToPCNotification()

                        baseCloudNetworkHelper.setCometinCloudError(false)
                    } else {
                        //Mark that something went right
                        baseCloudNetworkHelper.setCometinCloudError(true)
                        // The success toast names the host name stored in preferences, read at the
                        // moment the reply arrives.
                        Toast.makeText(
                            context,
                            context.getString(R.string.sent_to_pc, cometinCloudPreferenceHelper.getHostName()),
                            Toast.LENGTH_SHORT
                        ).show()

                        notificationHelper.dismissCometinSyncSendingToPCNotification()
                        // Runs last, after the notification is dismissed. The listener keeps a
                        // reference to activity until the reply or error comes back.
                        activity.finish()
                    }
                },
                Response.ErrorListener { error ->
                    Log.out(context, "sendShareContent();erroronresponse", "cometin_sync", error.toString(), true)
                    Toast.makeText(
                        context,
                        context.getString(R.string.something_went_wrong_sending_that_to_your_pc),
                        Toast.LENGTH_SHORT
                    ).show()
                    // A network error also dismisses the notification but leaves the activity
                    // open.
                    notificationHelper.dismissCometinSyncSendingToPCNotification()
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["COMETIN_UUID"] = uuid
                    headers["ENC_KEY"] = cometinCloudPreferenceHelper.getEncKey().toString()
                    return headers
                }

                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }

                override fun getBody(): ByteArray {
                    return try {
                        params.toByteArray(Charsets.UTF_8)
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params, "utf-8")
                        ByteArray(0)
                    }
                }
            }
            // Nothing here waits for the reply. Control returns to the caller right away.
            requestQueue.add(stringRequest)
        } else {
            Toast.makeText(context, context.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured), Toast.LENGTH_SHORT).show()
            Services.stopAndDisableModule(context)
        }
    }

    /**
     * Downloads the note list with a GET that has no body. The reply is handled in
     * parseNetworkResponse rather than in the listener, and the caller learns that the fetch is
     * done through deliverResponse.
     */
    fun getNotes(callback: NoteNetworkActionCallback) {
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)
        val uuid = cometinCloudPreferenceHelper.getUUID()
        val baseCloudNetworkHelper = CloudNetworkHelper((context))

        if (uuid != null && uuid != "") {
            val requestQueue: RequestQueue = CloudNetworkHelper.getRequestQueue(context)
            val stringRequest: StringRequest =

                object : StringRequest(
                    Method.GET, "https://api.cometin.example/v1/app/getnotes.php",
                    Response.Listener { /* Do nothing, This would be the response to the custom StringRequest below*/ },
                    Response.ErrorListener { error ->
                        Log.out(context, "getNotes();erroronresponse", "cometin_sync", error.toString(), true)
                        // Only network or HTTP errors reach this listener, and onFinishedGetting
                        // is not called on this path.
                        Toast.makeText(
                            context,
                            context.getString(R.string.something_went_wrong_loading_your_notes),
                            Toast.LENGTH_SHORT
                        ).show()

                    }) {

                    // Volley runs this on a worker thread, before delivery. It decodes the bytes
                    // itself, treats exactly "0" as failure and stores any other text through
                    // NotesManager. It then returns the base class result so that deliverResponse
                    // still runs.
                    override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                        // 1.) Receive the response
                        val jsonString = response?.data!!.toString(Charset.defaultCharset())

                        // 2.) Check if its "0"
                        if (jsonString == "0") {
                            Log.out(context, "getNotes();parseNetworkResponse;jsonString=0", "cometin_sync", response.toString(), true)
                            // A toast needs a Looper thread, so it is posted to the main looper
                            // instead of being shown from the worker thread.
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.something_went_wrong_loading_your_notes),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            // A "0" reply still returns a normal response below, so
                            // onFinishedGetting fires even though no notes were saved.
                            baseCloudNetworkHelper.setCometinCloudError(false)
                        } else {
                            //Mark that something went right
                            baseCloudNetworkHelper.setCometinCloudError(true)

                            // Every reply other than exactly "0" is stored as is. For example, an
                            // empty body is passed to setNotes as "".
                            NotesManager(context).setNotes(jsonString)
                        }
                        // The base class decodes the same bytes again, using the charset from the
                        // response headers. That decoded string is what deliverResponse receives.
                        return super.parseNetworkResponse(response)
                    }

                    // Runs after parsing. super first feeds the empty listener above, and then the
                    // caller is told the fetch has finished.
                    override fun deliverResponse(response: String?) {
                        super.deliverResponse(response)
                        callback.onFinishedGetting()
                    }

                    // Besides the UUID and key pair sent by every request here, getNotes also
                    // sends the device's offset from UTC.
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["COMETIN_UUID"] = uuid
                        headers["ENC_KEY"] = cometinCloudPreferenceHelper.getEncKey().toString()

                        // Pattern ZZZZZ formats the local offset with a colon. For example, a
                        // device two hours ahead of UTC sends +02:00.
                        val tz = SimpleDateFormat("ZZZZZ", Locale.getDefault())
                        // Taken from the current time, so a daylight-saving shift in effect now is
                        // included.
                        val gmt_offset: String = tz.format(System.currentTimeMillis())
                        headers["GMT_OFFSET"] = gmt_offset
                        return headers
                    }
                }

            requestQueue.add(stringRequest)

        } else {
            // Posted to the main looper so the toast can appear even when getNotes is called from
            // a thread without a Looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, context.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured), Toast.LENGTH_SHORT).show()
            }
            // Runs right away, before the posted toast is shown.
            Services.stopAndDisableModule(context)
        }
    }


    /**
     * Sends a new title, content and colour for an existing note_id. A "1" reply shows a
     * confirmation and calls onEditedNote(true). Any other reply, or a network error, calls
     * onEditedNote(false).
     */
    fun editNote(note_id: String, note_title: String, note_content: String, note_color: String, callback: NoteCallback) {
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)
        val uuid = cometinCloudPreferenceHelper.getUUID()
        val baseCloudNetworkHelper = CloudNetworkHelper((context))

        if (uuid != null && uuid != "") {
            val jsonBody = JSONObject()
            // All four fields are sent as JSON strings, note_color included.
            jsonBody.put("note_id", note_id)
            jsonBody.put("note_title", note_title)
            jsonBody.put("note_content", note_content)
            jsonBody.put("note_color", note_color)
            val params = jsonBody.toString()

            val requestQueue: RequestQueue = CloudNetworkHelper.getRequestQueue(context)
            val stringRequest: StringRequest = object : StringRequest(
                Method.POST, "https://api.cometin.example/v1/app/editnote.php",
                Response.Listener { response ->
                    if (response != "1") {
                        Log.out(context, "editNote();responseisnot1", "cometin_sync", response.toString(), true)
                        Toast.makeText(
                            context,
                            context.getString(R.string.something_went_wrong_syncing_this_note),
                            Toast.LENGTH_SHORT
                        ).show()

                        // The flag is set before the callback runs, so code in onEditedNote runs
                        // after the failure is recorded.
                        baseCloudNetworkHelper.setCometinCloudError(false)
                        callback.onEditedNote(false)

                    } else {
                        //Mark that something went right
                        baseCloudNetworkHelper.setCometinCloudError(true)
                        Toast.makeText(
                            context,
                            context.getString(R.string.note_updated),
                            Toast.LENGTH_SHORT
                        ).show()

                        // Called after the note_updated toast is shown.
                        callback.onEditedNote(true)
                    }
                },
                Response.ErrorListener { error ->
                    Log.out(context, "editNote();erroronresponse", "cometin_sync", error.toString(), true)
                    Toast.makeText(
                        context,
                        context.getString(R.string.something_went_wrong_syncing_this_note),
                        Toast.LENGTH_SHORT
                    ).show()
                    // A network error also reports false but leaves the cloud error flag
                    // unchanged.
                    callback.onEditedNote(false)
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["COMETIN_UUID"] = uuid
                    headers["ENC_KEY"] = cometinCloudPreferenceHelper.getEncKey().toString()
                    return headers
                }

                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }

                override fun getBody(): ByteArray {
                    return try {
                        params.toByteArray(Charsets.UTF_8)
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params, "utf-8")
                        ByteArray(0)
                    }
                }
            }
            requestQueue.add(stringRequest)
        } else {
            // With no UUID, the callback is never called, so a caller waiting on onEditedNote gets
            // no answer from this path.
            Toast.makeText(context, context.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured), Toast.LENGTH_SHORT).show()
            Services.stopAndDisableModule(context)
        }
    }

    /**
     * Creates a note. Unlike the other calls, success is judged by the length of the reply, not by
     * "1". A reply of exactly 36 characters is taken as the new note's id and passed to
     * onAddedNote.
     */
    fun newNote(note_title: String, note_content: String, note_color: String, callback: NoteCallback) {
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)
        val uuid = cometinCloudPreferenceHelper.getUUID()
        val baseCloudNetworkHelper = CloudNetworkHelper((context))

        if (uuid != null && uuid != "") {
            // No id is sent. The reply supplies the id of the created note.
            val jsonBody = JSONObject()
            jsonBody.put("note_content", note_content)
            jsonBody.put("note_title", note_title)
            jsonBody.put("note_color", note_color)
            val params = jsonBody.toString()

            val requestQueue: RequestQueue = CloudNetworkHelper.getRequestQueue(context)
            val stringRequest: StringRequest = object : StringRequest(
                Method.POST, "https://api.cometin.example/v1/app/addnote.php",
                Response.Listener { response ->
                    // A successful response is the 36 character id of the new note
                    if (response.length != 36) {
                        // For example, a reply of "0" or "1" has length 1 and lands here, so
                        // onAddedNote receives false and null.
                        Log.out(
                            context,
                            "newNote();responseisnot36",
                            "cometin_sync",
                            response.toString(),
                            true
                        )
                        Toast.makeText(
                            context,
                            context.getString(R.string.something_went_wrong_syncing_this_note),
                            Toast.LENGTH_SHORT
                        ).show()

                        baseCloudNetworkHelper.setCometinCloudError(false)
                        callback.onAddedNote(false, null)
                    } else {
                        // Sets the flag to true, as the other methods do on a "1" reply.
                        baseCloudNetworkHelper.setCometinCloudError(true)
                        Toast.makeText(
                            context,
                            context.getString(R.string.note_added),
                            Toast.LENGTH_SHORT
                        ).show()

                        // The 36-character reply is passed on as the id.
                        callback.onAddedNote(true, response.toString())
                    }
                },
                Response.ErrorListener { error ->
                    Log.out(context, "newNote();erroronresponse", "cometin_sync", error.toString(), true)
                    Toast.makeText(
                        context,
                        context.getString(R.string.something_went_wrong_syncing_this_note),
                        Toast.LENGTH_SHORT
                    ).show()

                    // A network error gives the same false and null as a rejected reply but does
                    // not change the flag.
                    callback.onAddedNote(false, null)
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["COMETIN_UUID"] = uuid
                    headers["ENC_KEY"] = cometinCloudPreferenceHelper.getEncKey().toString()
                    return headers
                }

                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }

                override fun getBody(): ByteArray {
                    return try {
                        params.toByteArray(Charsets.UTF_8)
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params, "utf-8")
                        ByteArray(0)
                    }
                }

            }
            // As with the other POSTs, the body is the captured JSON string, sent as UTF-8 bytes.
            requestQueue.add(stringRequest)
        } else {
            Toast.makeText(context, context.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured), Toast.LENGTH_SHORT).show()
            Services.stopAndDisableModule(context)
        }
    }


    /**
     * Deletes one note by id. Unlike editNote and newNote, it shows no toast on any path, so the
     * user hears of the result only through whatever the caller does in onDeletedNote.
     */
    fun deleteNote(note_id: String, callback: NoteCallback) {
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)
        val uuid = cometinCloudPreferenceHelper.getUUID()
        val baseCloudNetworkHelper = CloudNetworkHelper((context))

        if (uuid != null && uuid != "") {
            // The body carries only the id. Title, content and colour are not needed to delete.
            val jsonBody = JSONObject()
            jsonBody.put("note_id", note_id)
            val params = jsonBody.toString()

            val requestQueue: RequestQueue = CloudNetworkHelper.getRequestQueue(context)
            val stringRequest: StringRequest = object : StringRequest(
                Method.POST, "https://api.cometin.example/v1/app/deletenote.php",
                Response.Listener { response ->
                    if (response != "1") {
                        Log.out(context, "deleteNote();responseisnot1", "cometin_sync", response.toString(), true)
                        // A reply other than "1" records failure before the callback runs.
                        baseCloudNetworkHelper.setCometinCloudError(false)
                        callback.onDeletedNote(false)
                    } else {
                        //Mark that something went right
                        baseCloudNetworkHelper.setCometinCloudError(true)
                        callback.onDeletedNote(true)

                    }
                },
                Response.ErrorListener { error ->
                    Log.out(context, "deleteNote();erroronresponse", "cometin_sync", error.toString(), true)
                    // A network error reports false and leaves the cloud error flag as it was.
                    callback.onDeletedNote(false)
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["COMETIN_UUID"] = uuid
                    headers["ENC_KEY"] = cometinCloudPreferenceHelper.getEncKey().toString()
                    return headers
                }

                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }

                override fun getBody(): ByteArray {
                    return try {
                        params.toByteArray(Charsets.UTF_8)
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params, "utf-8")
                        ByteArray(0)
                    }
                }
            }
            // The request is only queued here, and the callback fires later from a listener.
            requestQueue.add(stringRequest)
        } else {
            // As in the other methods, the not-configured path shows a toast but never calls the
            // callback.
            Toast.makeText(context, context.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured), Toast.LENGTH_SHORT).show()
            Services.stopAndDisableModule(context)
        }
    }
}
