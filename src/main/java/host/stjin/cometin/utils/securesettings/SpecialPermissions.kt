package host.stjin.cometin.utils.securesettings

import android.content.Context

import androidx.core.content.PermissionChecker

/**
 * True when this app or the current IPC caller holds the permission.
 */
fun hasWriteSecurePermissions(context: Context): Boolean {
    return PermissionChecker.checkCallingOrSelfPermission(context, "android.permission.WRITE_SECURE_SETTINGS") == PermissionChecker.PERMISSION_GRANTED
}

// The same check in the extension form that the settings screen calls.
@JvmName("contextHasWriteSecurePermissions")
fun Context.hasWriteSecurePermissions(): Boolean = hasWriteSecurePermissions(this)
