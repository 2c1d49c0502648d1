/*
 * Creates a per-module notification channel group and a channel in it whose ID and importance
 * follow a type code, returning the ID to post to. Below Android O nothing is created and the
 * module ID comes back unchanged.
 */
package host.stjin.cometin.utils

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager

object NotificationUtils {
    object NotificationTypes {
        const val PERMISSIONS = 0
        const val BACKGROUND = 1
        const val URGENT = 2
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(
        notificationManager: NotificationManager?,
        module_id: String,
        context: Context,
        notificationTypes: Int
    ): String {
        // The early return keeps the @TargetApi channel calls below from running before O.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            module_id else return module_id

        var moduleName: String
        // If the module name cannot be resolved, the module ID doubles as the group's display
        // name.
        try {
            moduleName = ModuleManager.getModuleName(context, module_id)
        } catch (e: Exception) {
            moduleName = module_id
        }

        notificationManager?.createNotificationChannelGroup(NotificationChannelGroup(module_id, moduleName))
        lateinit var channel: NotificationChannel
        var importance = NotificationManager.IMPORTANCE_DEFAULT
        var description = ""
        lateinit var newId: String


        // Each known type gets a suffixed ID, e.g. URGENT for module "x" gives "x_IMPORTANCE_MAX",
        // so one module can hold channels of several importances; other values keep the bare
        // module ID at default importance.
        when (notificationTypes) {
            NotificationTypes.PERMISSIONS -> {
                importance = NotificationManager.IMPORTANCE_HIGH
                description = context.resources.getString(R.string.permission_notification_for_)
                newId = channelId + "_IMPORTANCE_HIGH"
            }
            NotificationTypes.URGENT -> {
                importance = NotificationManager.IMPORTANCE_MAX
                description = context.resources.getString(R.string.urgent_notification_for_)
                newId = channelId + "_IMPORTANCE_MAX"
            }
            NotificationTypes.BACKGROUND -> {
                importance = NotificationManager.IMPORTANCE_MIN
                description = context.resources.getString(R.string.background_notification_for_)
                newId = channelId + "_IMPORTANCE_MIN"
            }
            else -> {
                description = context.resources.getString(R.string.notification_for_)
                newId = channelId
            }
        }


        // The description text serves as both the channel's visible name and its description;
        // lights and vibration are off for every type.
        channel = NotificationChannel(
            newId,
            description,
            importance)

        channel.description = description
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.group = module_id
        notificationManager?.createNotificationChannel(channel)
        return newId
    }

}
