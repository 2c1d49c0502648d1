package host.stjin.cometin_applock.utils

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

object AppIconHelperV26 {

    /**
     * From Android 8.0 an app icon may be an AdaptiveIconDrawable rather than a BitmapDrawable, so
     * the icon is drawn into a bitmap of its own size (48 px when it has none). Null when the
     * package is not installed.
     */
    fun getAppIcon(pm: PackageManager, packageName: String): Bitmap? {
        return try {
            val drawable = pm.getApplicationIcon(packageName)
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                drawable.bitmap
            } else {
                val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 48
                val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 48
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
