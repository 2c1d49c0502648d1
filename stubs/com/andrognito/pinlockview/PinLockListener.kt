// Stand-in for the PIN pad library's listener (com.andrognito.pinlockview.PinLockListener), written
// from this app's callers: told of every change of the entered PIN, of a full PIN and of an empty pad.
package com.andrognito.pinlockview

interface PinLockListener {
    fun onComplete(pin: String)
    fun onEmpty()
    fun onPinChange(pinLength: Int, intermediatePin: String)
}
