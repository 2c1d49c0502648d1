/*
 * Drives a quick settings tile that starts, cycles and stops the caffeine timer by binding to
 * TimerService and listening to its ticks. While the tile is listening it binds without asking the
 * system to create the service; if binding fails it starts the service instead (as a foreground
 * service from API 26) and shows the tile as unavailable. Once connected, the tile registers
 * itself as TimerListener, so onTick and onFinish repaint label and icon, and onStopListening
 * clears the listener and unbinds. Removing the tile while caffeine runs binds once more with
 * isRemovingTile set, so the connection callback resets and stops the service.
 */
package host.stjin.cometin_caffeine.service

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_caffeine.R
import host.stjin.cometin_caffeine._BOOT.Services
import host.stjin.cometin_caffeine.util.isCaffeineRunning
import host.stjin.cometin_caffeine.util.setCaffeineRunning

class CaffeineTileService : TileService(), TimerService.TimerListener {

    /**
     * Set only in onServiceConnected and cleared in onStopListening; every call through it uses
     * ?., so a tap made before the connection arrives only starts the service.
     */
    private var timerService: TimerService? = null
    /**
     * Read by the connection callback to decide whether to reset and stop the service instead of
     * just attaching the listener.
     */
    private var isRemovingTile = false
    private val icCaffeineEmpty by lazy { Icon.createWithResource(this, R.drawable.ic_outline_local_cafe_24px) }
    private val icCaffeineFull by lazy { Icon.createWithResource(this, host.stjin.cometin.R.drawable.ic_local_cafe_24px) }
    private val icCaffeine66percent by lazy { Icon.createWithResource(this, host.stjin.cometin.R.drawable.ic_local_cafe_24px) }
    private val icCaffeine33percent by lazy { Icon.createWithResource(this, host.stjin.cometin.R.drawable.ic_local_cafe_24px) }


    override fun onTileAdded() {
        super.onTileAdded()
        // A fresh tile begins with the running flag and the removal flag cleared, then binds as if
        // the system had started listening.
        setCaffeineRunning(this, false)
        isRemovingTile = false
        onStartListening()
    }

    override fun onStartListening() {
        super.onStartListening()
        // On the lock screen the tile shows as unavailable and does not bind.
        if (isLocked) {
            updateTile(Tile.STATE_UNAVAILABLE)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (!applicationContext.bindService(
                        Intent(this, TimerService::class.java),
                        timerServiceConnection,
                        0
                    )
                ) {
                    startService(Intent(this, TimerService::class.java))
                    updateTile(Tile.STATE_UNAVAILABLE)
                } else {
                    // When bound but caffeine isn't running, show the idle tile; when it is
                    // running, the tile is left for the listener callbacks to repaint.
                    if (!isCaffeineRunning(this)) {
                        updateTile()
                    }
                }
            } else {
                val starterServiceIntent =
                    Intent(applicationContext, TimerService::class.java)

                if (!applicationContext.bindService(
                        Intent(this, TimerService::class.java),
                        timerServiceConnection,
                        0
                    )
                ) {
                    startForegroundService(starterServiceIntent)
                    updateTile(Tile.STATE_UNAVAILABLE)
                } else {
                    if (!isCaffeineRunning(this)) {
                        updateTile()
                    }
                }
            }
        }
    }

    override fun onClick() {
        super.onClick()
        Log.out(applicationContext, "onClick()" ,"cometin_caffeine", "Taptap!", false)

        // If the module can't be enabled, the tap resets any bound timer instead of changing mode.
        if (Services.enableModule(null, applicationContext)) {
            if (timerService == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val starterServiceIntent =
                        Intent(applicationContext, TimerService::class.java)
                    startForegroundService(starterServiceIntent)
                } else {
                    startService(Intent(this, TimerService::class.java))
                }
                applicationContext.bindService(
                    Intent(this, TimerService::class.java),
                    timerServiceConnection,
                    0
                )
            }
            // Right after the first bind timerService is still null, so the mode change only takes
            // effect on a later tap.
            timerService?.onModeChange()
        } else {
            timerService?.onReset()
        }
    }

    override fun onStopListening() {
        timerService?.let {
            // Clears the listener before unbinding so callbacks no longer reach a tile that has
            // stopped listening.
            it.setListener(null)
            applicationContext.unbindService(timerServiceConnection)
            timerService = null
        }
        super.onStopListening()
    }

    override fun onTileRemoved() {
        if (isCaffeineRunning(this)) {
            isRemovingTile = true
            applicationContext.bindService(
                Intent(this, TimerService::class.java),
                timerServiceConnection,
                0
            )
        }
        super.onTileRemoved()
    }

    override fun onTick(label: String, percentage: Float) {
        // Picks an icon by percentage: 0.8 gives icCaffeineFull, 0.5 gives icCaffeine66percent,
        // and 0.2 gives icCaffeine33percent; the bounds are strict, so exactly 0.66 falls to the
        // middle case.
        val icon = when {
            percentage > 0.66 -> icCaffeineFull
            percentage > 0.33 -> icCaffeine66percent
            else -> icCaffeine33percent
        }
        updateTile(
            state = Tile.STATE_ACTIVE, label = label, icon = icon
        )
    }

    override fun onFinish() {
        updateTile()
    }

    /**
     * qsTile is null when the system isn't bound to the tile, and then nothing is updated; the
     * defaults give the inactive tile with the module title and icCaffeineEmpty.
     */
    private fun updateTile(
        state: Int = Tile.STATE_INACTIVE,
        label: String = getString(host.stjin.cometin.R.string.module_title_cometin_caffeine),
        icon: Icon = icCaffeineEmpty
    ) {
        qsTile?.run {
            this.state = state
            this.label = label
            this.icon = icon
            // Inside run this is Tile.updateTile, which pushes the three fields just set to the
            // system.
            updateTile()
        }
    }

    private val timerServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(cn: ComponentName?, binder: IBinder?) {
            // The binder is cast to TimerService's TimerServiceProxy, and get() returns the
            // service instance that the tile calls into.
            timerService = (binder as TimerService.TimerServiceProxy).get()
            timerService?.setListener(this@CaffeineTileService)
            // On the removal path, the timer is reset and the service stopped, so nothing keeps
            // running without a tile.
            if (isRemovingTile) {
                timerService?.onReset()
                stopService(Intent(this@CaffeineTileService, TimerService::class.java))
            }
        }

        override fun onServiceDisconnected(cn: ComponentName?) {}
    }

}
