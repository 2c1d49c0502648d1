/*
 * Provides a Quick Settings tile that shows whether the pocket mode module is enabled and toggles
 * it on tap through the Services helpers; the tile state is refreshed each time the tile starts
 * listening.
 */
package host.stjin.cometin_pocketmode.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_pocketmode._BOOT.Services

class QuickSettingsTileService : TileService()
{
    override fun onClick()
    {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_pocketmode", "TapTap!", false)
        val tile: Tile = qsTile

        val isEnabled = ModuleManager.getModuleStatus(applicationContext, "cometin_pocketmode")
        if (isEnabled)
        {
            Services.stopAndDisableModule(applicationContext)
            tile.state = Tile.STATE_INACTIVE
        }
        else
        {
            // Enabling can fail, and then the tile keeps its previous state.
            val isEnabledNow = Services.bootEnableModule(applicationContext)
            if (isEnabledNow) {
                tile.state = Tile.STATE_ACTIVE
            }
        }
        tile.updateTile()
    }

    override fun onTileAdded()
    {
        super.onTileAdded()
        // Calls the listening path directly so a newly added tile shows the current state at once.
        onStartListening()
    }


    override fun onStartListening()
    {
        super.onStartListening()
        // qsTile can be null when the tile is not bound; then nothing is updated.
        val tile: Tile = qsTile ?: return

        val isEnabled = ModuleManager.getModuleStatus(applicationContext, "cometin_pocketmode")
        if (isEnabled)
        {
            tile.state = Tile.STATE_ACTIVE
        }
        else
        {
            tile.state = Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }


}
