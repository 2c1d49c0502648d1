package host.stjin.cometin_darkerbrightness.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_darkerbrightness._BOOT.Services

/**
 * Reads no events: it lends OverlayShowingService its window manager, whose accessibility overlays
 * may cover the whole screen, status bar included.
 */
class GlobalAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // An overlay asked for before this service was on is drawn now
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_darkerbrightness")) {
            Services.startOverlayShowingService(applicationContext, null)
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /** The connected service, null while accessibility is off for this module. */
        var instance: GlobalAccessibilityService? = null
            private set
    }
}
