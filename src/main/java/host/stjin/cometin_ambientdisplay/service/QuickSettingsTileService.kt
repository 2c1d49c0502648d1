package host.stjin.cometin_ambientdisplay.service

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import androidx.annotation.RequiresApi

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_ambientdisplay._BOOT.Services

@RequiresApi(Build.VERSION_CODES.N)
class QuickSettingsTileService : TileService() {

    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_ambientdisplay", "Taptap!", false)
        val qstile = qsTile

        // Tile state follows ModuleManager's stored module status, not whether any service is
        // actually running.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_ambientdisplay")) {
            // Quicksettings tile is active, we theoratically are running, so stop the service
            Services.stopAndDisableModule(applicationContext)
            //Set tile to inactive in quick settings
            qstile.state = Tile.STATE_INACTIVE

        } else {
            // If enabling fails, the tile keeps its previous state; updateTile below still runs.
            if (Services.bootEnableModule(applicationContext)) {
                //Set tile to active in quick settings
                qstile.state = Tile.STATE_ACTIVE
            }
        }
        qstile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        // Reuses onStartListening so a newly added tile immediately reflects the current module
        // status.
        if (qsTile != null) onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        val qstile = qsTile

        if (ModuleManager.getModuleStatus(applicationContext, "cometin_ambientdisplay")) {
            // Cometin is active, so the tile must be active
            qstile.state = Tile.STATE_ACTIVE
        } else {
            // Cometin is not active, so the tile must be inactive
            qstile.state = Tile.STATE_INACTIVE
        }
        qstile.updateTile()
    }
}
