/*
 * Builds the module's two notifications from one context, each after creating its channel through
 * NotificationUtils with a channel type. The permissions notification is dismissible, posts itself
 * and opens the system Do Not Disturb access settings. The foreground notification is ongoing, is
 * returned to the caller, opens the module screen and carries a stop action aimed at
 * FlipToShhhService. The system notification manager is fetched once at construction and shared by
 * both methods.
 */
package host.stjin.cometin_fliptoshhh.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.app.NotificationCompat

import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_fliptoshhh.R
import host.stjin.cometin_fliptoshhh.service.FlipToShhhService

import java.util.Random

class NotificationHelper(private val context: Context) {
	private var notificationManager: NotificationManager?

	init {
		// The cast is non-null, so a missing service throws here instead of leaving the field
		// null.
		notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	}


	fun flipToShhhNoDNDPermissions() {
		val channelId = NotificationUtils.createNotificationChannel(notificationManager, "cometin_fliptoshhh", context, NotificationUtils.NotificationTypes.PERMISSIONS)

		// Create intent to open the DND access settings to grant the permission
		val permissionsIntent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

		// A random request code below 543254 makes a match with an existing PendingIntent for the
		// same intent unlikely; on a match, FLAG_UPDATE_CURRENT replaces its extras.
		val pendingIntentPermissions = PendingIntent.getActivity(context, Random().nextInt(543254), permissionsIntent, PendingIntent.FLAG_UPDATE_CURRENT)

		val notificationBuilder = NotificationCompat.Builder(context, channelId)
			.setContentTitle(context.getString(R.string.do_not_disturb_permissions_required))
			.setContentText(context.getString(R.string.do_not_disturb_permissions_required_desc))
			.setSmallIcon(host.stjin.cometin.R.drawable.ic_ring_volume_24px)
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.setAutoCancel(true)
			.setStyle(
				NotificationCompat.BigTextStyle().bigText(context.getString(R.string.do_not_disturb_permissions_required_desc))
			)
			.setContentIntent(pendingIntentPermissions)


		// A fixed id from shared resources means posting again replaces the earlier permission
		// notification instead of adding another.
		val notificationId = context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_do_not_disturb_permissions_required_fliptoshhh)
		notificationManager?.notify(notificationId, notificationBuilder.build())
	}

	/**
	 * Only builds the notification; posting or using it is left to the caller.
	 */
	fun flipToShhhForegroundNotification(): Notification {
		val channelId = NotificationUtils.createNotificationChannel(notificationManager, "cometin_fliptoshhh", context, NotificationUtils.NotificationTypes.BACKGROUND)

		// Create intent to open the module Activity
		val moduleIntent = Intent(context, ModuleActivity::class.java)
		moduleIntent.putExtra("module", "cometin_fliptoshhh")
		val pendingIntent = PendingIntent.getActivity(context, Random().nextInt(543254), moduleIntent, PendingIntent.FLAG_UPDATE_CURRENT)

		// Create a stop intent
		val stopIntent = Intent(context, FlipToShhhService::class.java)
		stopIntent.action = "stop"
		// Request code 0 and no flags, so repeated calls resolve to the same PendingIntent for
		// this stop intent, which reaches the service with the "stop" action.
		val stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, 0)

		// Create the notification

		return NotificationCompat.Builder(context, channelId)
			.setContentTitle(context.resources.getString(R.string.fliptoshh_active))
			.setContentText(context.resources.getString(R.string.fliptoshh_active_desc))
			.setSmallIcon(host.stjin.cometin.R.drawable.ic_ring_volume_24px)
			.setAutoCancel(false)
			.setOngoing(true)
			.setStyle(
				NotificationCompat.BigTextStyle().bigText(context.getString(R.string.fliptoshh_active_desc))
			)
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.addAction(R.drawable.ic_close_24px, context.getString(R.string.stop), stopPendingIntent)
			.setContentIntent(pendingIntent)
			.build()
	}
}
