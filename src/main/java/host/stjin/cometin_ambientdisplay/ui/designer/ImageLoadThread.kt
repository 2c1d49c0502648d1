/*
 * Background thread that opens url, decodes the stream into a Bitmap and posts ImageSetRunnable to
 * the activity's UI thread. Any failure, network or decode, is only printed, and the view is then
 * left unchanged.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import android.graphics.BitmapFactory
import android.widget.ImageView

import java.net.URL

class ImageLoadThread(private val activity: AmbientDisplayDesignerActivity, private val url: String, val view: ImageView) : Thread() {
    override fun run() {
        try {
            val `in` = URL(url).openStream()
            val bimage = `in`.use { BitmapFactory.decodeStream(it) }
            activity.runOnUiThread(ImageSetRunnable(this, bimage))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
