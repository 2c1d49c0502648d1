/*
 * Backs a Quick Settings tile that shows and toggles the cometin_sync module. A tap stops and
 * disables a running module; when the module is off, the tap enables it only if the device is
 * linked to Cometin Cloud, and otherwise disables it and shows a toast. onStartListening, which
 * also runs when the tile is added, mirrors the module status into the tile state, and on Android
 * 10 (Q) and above it sets a subtitle with the linked host name or clears it. Both paths end with
 * updateTile() so the system redraws the tile.
 */
package host.stjin.cometin_sync.service

import android.content.Context
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_sync.R
import host.stjin.cometin_sync._BOOT.Services
import host.stjin.cometin_sync.prefs.ModulePrefs

class QuickSettingsTileService : TileService() {
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()", "cometin_sync", "TapTap!", false)
        setPrefs(applicationContext)
        val tile = qsTile
        if (host.stjin.cometin.modules.ModuleManager.getModuleStatus(applicationContext, "cometin_sync")) {
            Services.stopAndDisableModule(applicationContext)

            tile.state = Tile.STATE_INACTIVE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = null
            }
        } else {
            val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(applicationContext)
            if (cometinCloudPreferenceHelper.getUUID() != "") {
                // If enableModule returns false, the tile state is left unchanged, though
                // updateTile() still runs.
                if (Services.enableModule(null, applicationContext)) {
                    tile.state = Tile.STATE_ACTIVE

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        tile.subtitle = applicationContext.getString(R.string.linked_to, cometinCloudPreferenceHelper.getHostName())
                    }
                }
            } else {
                // When the device is not linked, the module is still disabled and the tile is set
                // inactive before the toast appears.
                Services.stopAndDisableModule(applicationContext)
                tile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = null
                }
                Toast.makeText(applicationContext, applicationContext.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured), Toast.LENGTH_SHORT).show()

            }
        }
        tile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        // Calls onStartListening directly so a newly added tile gets its state and subtitle at
        // once.
        onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(applicationContext)
        // Returns early when the system supplies no tile object yet.
        val tile = qsTile ?: return
        if (host.stjin.cometin.modules.ModuleManager.getModuleStatus(applicationContext, "cometin_sync")) {
            tile.state = Tile.STATE_ACTIVE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = applicationContext.getString(R.string.linked_to, cometinCloudPreferenceHelper.getHostName())
            }
        } else {
            tile.state = Tile.STATE_INACTIVE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = null
            }
        }
        tile.updateTile()
    }

    private fun setPrefs(context: Context) {
        //Retrieve preferences
        currentModulePreferences = ModulePrefs(context)
    }
}
