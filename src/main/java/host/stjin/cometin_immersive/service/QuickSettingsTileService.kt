/*
 * Quick settings tile that toggles the module and mirrors its status from ModuleManager. onClick
 * flips the state, and onStartListening refreshes it whenever the tile becomes visible.
 */
package host.stjin.cometin_immersive.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_immersive._BOOT.Services

class QuickSettingsTileService : TileService() {
    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_immersive", "TapTap!", false)
        val tile = qsTile
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_immersive")) {
            Services.stopAndDisableModule(applicationContext)
            // Set to inactive right after stopAndDisableModule, without checking the status again.
            tile.state = Tile.STATE_INACTIVE
        } else {
            // The tile turns active only when bootEnableModule returns true; otherwise it keeps
            // its previous state.
            if (Services.bootEnableModule(applicationContext)) {
                tile.state = Tile.STATE_ACTIVE
            }
        }
        tile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        // Reuses onStartListening so a newly added tile shows the current status.
        onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        // qsTile can be null here, in which case nothing is updated.
        val tile = qsTile ?: return
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_immersive")) {
            tile.state = Tile.STATE_ACTIVE
        } else {
            tile.state = Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }
}
