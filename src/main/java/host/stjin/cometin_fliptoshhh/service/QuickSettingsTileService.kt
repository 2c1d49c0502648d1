/*
 * Provides a Quick Settings tile that toggles the flip module and shows whether it is enabled,
 * reading the status from ModuleManager each time the tile becomes visible.
 */
package host.stjin.cometin_fliptoshhh.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_fliptoshhh._BOOT.Services

class QuickSettingsTileService : TileService() {

    override fun onClick() {
        super.onClick()
        Log.out(
            applicationContext,
            "onClick()",
            "cometin_fliptoshhh",
            "TapTap!",
            false
        )

        val tile: Tile = qsTile
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_fliptoshhh")) {
            Services.stopAndDisableModule(applicationContext)
            tile.state = Tile.STATE_INACTIVE
        } else {
            // The tile turns active only when bootEnableModule reports success; otherwise it keeps
            // its previous state.
            if (Services.bootEnableModule(applicationContext))
                tile.state = Tile.STATE_ACTIVE
        }

        tile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        // Reuses onStartListening so a newly added tile shows the current module status at once.
        onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        // qsTile can be null when the tile is not bound, so the update is skipped.
        val tile: Tile = qsTile ?: return
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_fliptoshhh")) {
            tile.state = Tile.STATE_ACTIVE
        } else {
            tile.state = Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }

}
