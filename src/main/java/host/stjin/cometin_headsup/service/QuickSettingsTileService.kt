package host.stjin.cometin_headsup.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_headsup._BOOT.Services

class QuickSettingsTileService : TileService() {

    /**
     * Toggles the module. If enabling fails, the tile keeps its previous state but is still
     * redrawn.
     */
    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_headsup", "TapTap!", false)
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_headsup")) {
            //If YES / Running TAP to Disable
            Services.stopAndDisableModule(applicationContext)
            qsTile.state = Tile.STATE_INACTIVE

        } else {
            //If NO / Stopped TAP to Enable
            if (Services.bootEnableModule(applicationContext)) {
                qsTile.state = Tile.STATE_ACTIVE
            }

        }

        qsTile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        // Sets the initial state as soon as the tile is added if it is already available;
        // otherwise it is set when the system first starts listening.
        if (qsTile != null) {
            onStartListening()
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        // Tile state always mirrors the stored module status, not whether the listener is running.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_headsup")) {
            //YES / Running
            qsTile.state = Tile.STATE_ACTIVE
        } else {
            //NO / Stopped
            qsTile.state = Tile.STATE_INACTIVE
        }
        qsTile.updateTile()
    }

}
