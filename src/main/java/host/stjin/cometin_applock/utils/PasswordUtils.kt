/*
 * Joins the array's values in order with no separator, so [1, 23] gives "123".
 */
package host.stjin.cometin_applock.utils

object PasswordUtils {
    fun arrayToString(array: IntArray): String {
        val sb = StringBuilder()
        for (i in array) sb.append(i)
        return sb.toString()
    }
}
