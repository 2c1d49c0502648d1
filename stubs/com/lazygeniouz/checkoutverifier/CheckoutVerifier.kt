// Stand-in for the unserved library CheckoutVerifier (com.lazygeniouz.checkoutverifier): only the
// members this app calls. start() sends the purchase to the verification server with a GET
// (query parameters jsonResponse and signature) on a background thread; the purchase counts as
// verified when the answer's body is "verified". Callbacks arrive on the main thread.
package com.lazygeniouz.checkoutverifier

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

interface VerifierListener {
    fun onVerificationStarted()
    fun onVerificationCompleted(isVerified: Boolean?)
    fun onExceptionCaught(exception: Exception)
}

class CheckoutVerifier(
    private val url: String,
    private val jsonResponse: String,
    private val signature: String,
    private val listener: VerifierListener,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** @throws IllegalArgumentException when the url isn't http(s) or the purchase data is blank. */
    fun start() {
        require(url.startsWith("http")) { "The url must start with http: $url" }
        require(jsonResponse.isNotBlank()) { "jsonResponse is blank" }
        require(signature.isNotBlank()) { "signature is blank" }

        onMain { listener.onVerificationStarted() }
        Thread({
            try {
                val verified = request().trim() == "verified"
                onMain { listener.onVerificationCompleted(verified) }
            } catch (e: Exception) {
                onMain { listener.onExceptionCaught(e) }
            }
        }, "checkout-verifier").apply { isDaemon = true }.start()
    }

    private fun request(): String {
        val query = "jsonResponse=" + URLEncoder.encode(jsonResponse, "UTF-8") +
            "&signature=" + URLEncoder.encode(signature, "UTF-8")
        val fullUrl = url + (if (url.contains('?')) "&" else "?") + query
        val connection = URL(fullUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code from $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
