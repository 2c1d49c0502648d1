/*
 * Defines the tag string used to name a wake lock.
 */
package host.stjin.cometin_caffeine.util

const val WAKE_LOCK_TAG = "host.stjin.cometin_caffeine.util:CaffeineWL"
