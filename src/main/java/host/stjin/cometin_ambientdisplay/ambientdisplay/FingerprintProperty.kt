/*
 * Exposes the activity's fingerprint property as a property reference to code in this module.
 */
package host.stjin.cometin_ambientdisplay.ambientdisplay

internal val AmbientDisplayActivity.fingerprintProperty
    get() = this::fingerprint
