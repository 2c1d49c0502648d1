/*
 * Reacts to a broadcast about a posted notification. It shows the notification's ticker text,
 * package and post time on the activity, plays its animation and adds the app's icon to a gallery.
 * It then schedules a reset that clears that info and hides the animation view.
 */
package host.stjin.cometin_ambientdisplay.ambientdisplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_ambientdisplay.R

class NewNotificationReceiver(private val activity: AmbientDisplayActivity) : BroadcastReceiver() {

    /**
     * The no-argument Handler binds to the looper of the thread that builds the receiver, so
     * resets run on that thread.
     */
    private val resetHandler = Handler()

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing extra falls back to "none" for the text and package and to 0
        // for the post time, so the activity never receives null from this path.
        val notificationTickerText = intent?.getStringExtra("tickerText") ?: "none"
        val notificationPostTime = intent?.getLongExtra("posttime", 0L) ?: 0L
        val notificationPackageName =  intent?.getStringExtra("packageName") ?: "none"
        Log.out(activity.applicationContext, "AmbientDisplayActivity;object: newNotificationReceiver(),onReceive()", "cometin_ambientdisplay", "$notificationTickerText\n$notificationPackageName", false)
        activity.showNotificationInfo(notificationTickerText, notificationPackageName, notificationPostTime)
        activity.playAnimation()
        activity.addAppIconGallery(notificationPackageName)
        // After screenTimeout ms the shown info is cleared and the animation hidden. Each
        // broadcast cancels any pending reset and posts its own.
        resetHandler.removeCallbacksAndMessages(null)
        resetHandler.postDelayed(Runnable {
            activity.showNotificationInfo(null, null, null)
            val lottie_view = activity.findViewById<LottieAnimationView>(R.id.ambient_lottieview)
            lottie_view.visibility = View.GONE
        }, activity.currentModulePreferences.screenTimeout)
    }
}
