// Stand-in for the fingerprint library's view callback (me.aflak.libraries.callback.FingerprintCallback),
// written from this app's callers.
package me.aflak.libraries.callback

interface FingerprintCallback {
    fun onAuthenticationSucceeded()
    fun onAuthenticationFailed()
    fun onAuthenticationError(errorCode: Int, error: String?)
}
