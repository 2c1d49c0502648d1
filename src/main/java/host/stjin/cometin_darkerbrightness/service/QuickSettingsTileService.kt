package host.stjin.cometin_darkerbrightness.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_darkerbrightness._BOOT.Services

/**
 * Switches the module on (as at boot: the overlay, or the accessibility notification) and off.
 * The tile is active while the module is on.
 */
class QuickSettingsTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_darkerbrightness")) {
            Services.stopAndDisableModule(applicationContext)
        } else {
            Services.bootEnableModule(applicationContext)
        }
        updateTile()
    }

    private fun updateTile() {
        qsTile?.run {
            state = if (ModuleManager.getModuleStatus(applicationContext, "cometin_darkerbrightness")) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            updateTile()
        }
    }
}
