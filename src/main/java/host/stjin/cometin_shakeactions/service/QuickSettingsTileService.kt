/*
 * Quick Settings tile that shows and toggles the module's status as reported by ModuleManager.
 * onStartListening sets the tile state to match that status, and onTileAdded reuses it. onClick
 * flips the module: an enabled module is stopped and the tile marked inactive; otherwise enabling
 * is tried and the tile marked active only if it reports success. Every path ends with updateTile
 * so the change is shown.
 */
package host.stjin.cometin_shakeactions.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_shakeactions._BOOT.Services

class QuickSettingsTileService : TileService() {

    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_shakeactions", "TapTap!", false)
        val tile = qsTile
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_shakeactions")) {
            Services.stopAndDisableModule(applicationContext)
            tile.state = Tile.STATE_INACTIVE
        } else {
            // If enabling returns false, the tile keeps its previous state.
            if (Services.bootEnableModule(applicationContext)) {
                tile.state = Tile.STATE_ACTIVE
            }
        }
        tile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        // qsTile can be null here, so the method returns without touching the tile.
        val tile = qsTile ?: return
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_shakeactions")) {
            tile.state = Tile.STATE_ACTIVE
        } else {
            tile.state = Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }
}
