package host.stjin.cometin_applock.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_applock._BOOT.Services

class QuickSettingsTileService : TileService() {

    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_applock", "TapTap!", false)

        val tile: Tile = qsTile
        // The tile toggles from the module's status. Enabling goes through the boot checks, so
        // without usage access, overlay permission or a secret a notification says what is missing.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_applock")) {
            Services.stopAndDisableModule(applicationContext)
            tile.state = Tile.STATE_INACTIVE
        } else {
            if (Services.bootEnableModule(applicationContext))
                tile.state = Tile.STATE_ACTIVE
        }

        tile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        val tile: Tile = qsTile ?: return
        tile.state = if (ModuleManager.getModuleStatus(applicationContext, "cometin_applock")) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
