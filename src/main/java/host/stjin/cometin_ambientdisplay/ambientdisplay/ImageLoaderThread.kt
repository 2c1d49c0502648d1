package host.stjin.cometin_ambientdisplay.ambientdisplay

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL

/**
 * @param activity The activity on which we will run the task on UI thread
 *
 * @param url The url of the image
 *
 * @param view The view where the loaded image should be attached
 */
class ImageLoaderThread(private val activity: AmbientDisplayActivity, private val url: String, private val view: ImageView): Thread() {

    override fun run() {
        try {
            // Open a stream from the URL
            val stream = URL(url).openStream()
            // Decode the stream into a bitmap
            val bmp = stream.use { BitmapFactory.decodeStream(it) }
            // Run a task on UI to update the image view with bitmap
            activity.runOnUiThread {
                // decodeStream gives null for undecodable data, which clears the image.
                view.setImageBitmap(bmp)
            }
        } catch (e: Exception) {
            // Any failure, such as a bad URL or I/O error, is only printed, and the view keeps its
            // current image.
            e.printStackTrace();
        }
    }
}
