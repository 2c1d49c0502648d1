/*
 * Provides a Quick Settings tile that shows and toggles whether the module is enabled, as reported
 * by ModuleManager. While listening it only syncs the tile state. A click disables the module
 * through Services.stopAndDisableModule, or enables it through Services.bootEnableModule, and
 * updates the state and icon. Every path ends with updateTile() so the change is shown. It is
 * limited to API 24, where tile services exist.
 */
package host.stjin.cometin_betterrotation.service

import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.annotation.RequiresApi
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_betterrotation._BOOT.Services

@RequiresApi(Build.VERSION_CODES.N)
class QuickSettingsTileService : TileService() {

    override fun onTileAdded() {
        super.onTileAdded()
        // Refreshes the state as soon as the tile is added.
        onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        // qsTile can be null while the tile is not bound, in which case nothing is updated.
        val tile: Tile = qsTile ?: return
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_betterrotation")) {
            tile.state = Tile.STATE_ACTIVE
        } else {
            tile.state = Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_betterrotation", "Taptap!", false)
        val tile: Tile = qsTile
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_betterrotation")) {
            // Disable module
            Services.stopAndDisableModule(applicationContext)
            tile.state = Tile.STATE_INACTIVE
            tile.icon =
                Icon.createWithResource(this, R.drawable.ic_stay_current_portrait_24px)
        } else {
            // Enable module
            if (Services.bootEnableModule(applicationContext)) {
                tile.state = Tile.STATE_ACTIVE
                tile.icon =
                    Icon.createWithResource(this, R.drawable.ic_screen_rotation_24px)
            }
        }
        tile.updateTile()
    }
}
