// Stand-in for the fingerprint library's dialog callback
// (me.aflak.libraries.callback.FingerprintDialogCallback), written from this app's callers.
package me.aflak.libraries.callback

interface FingerprintDialogCallback {
    fun onAuthenticationSucceeded()
    fun onAuthenticationCancel()
}
