/*
 * Runs on the UI thread and puts the decoded bitmap, possibly null, into the thread's ImageView.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import android.graphics.Bitmap

internal class ImageSetRunnable(private val thread: ImageLoadThread, private val bimage: Bitmap?) : Runnable {
    override fun run() {
        thread.view.setImageBitmap(bimage)
    }
}
