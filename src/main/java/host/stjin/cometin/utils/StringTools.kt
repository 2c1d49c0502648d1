/*
 * Decodes a Base64 string and reads the resulting bytes as UTF-8 text.
 */
package host.stjin.cometin.utils

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets

object StringTools {
    fun decodeB64String(encoded: String?): String {
        val data = Base64.decode(encoded, Base64.DEFAULT)
        var text = ""

        // Conversion errors yield an empty string, but invalid Base64 input throws from the decode
        // step above, which sits outside the try.
        try {
            text = String(data, StandardCharsets.UTF_8)
        }catch(exception: UnsupportedEncodingException){
            exception.printStackTrace()
        }catch(exception: Throwable){
            // Fall back to an empty string
        }

        return text
    }
}
