/*
 * Shows a screen of six wallpaper tiles, each covered by a lock overlay that is cleared and made
 * clickable only when that tile's condition holds. onCreate styles the status bar, sets up the
 * toolbar, then runs the six check functions in turn. A click on an unlocked tile calls
 * setWallpaper, which downloads a home and a lock image on a worker thread. The images are applied
 * on the UI thread, after which the home screen is opened.
 */
package host.stjin.cometin.ui.wallpapers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.app.WallpaperManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.R
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.utils.NetworkTools
import host.stjin.cometin.utils.log.Log

import java.io.IOException
import java.net.URL

class WallpaperActivity : BaseSplitActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark status bar icons over a transparent status bar are used only when neither the app's
        // forced night mode nor the system configuration is in night mode. Both branches let the
        // layout draw behind the status bar.
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = Color.parseColor("#00000000")
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        setContentView(R.layout.activity_wallpaper)
        setToolbar()

        // Versions below SDK 24 get a toast and the activity is finished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Toast.makeText(
                    applicationContext,
                    applicationContext.resources.getString(R.string.this_feature_is_not_supported_on_android_6),
                    Toast.LENGTH_LONG
            ).show()
            finish()
        }


        // Each check function hides its own tile's overlay and wires a click listener. A tile
        // whose condition fails keeps its overlay and gets no listener.
        checkWallpaper1()
        checkWallpaper2()
        checkWallpaper3()
        checkWallpaper4()
        checkWallpaper5()
        checkWallpaper6()
    }


    private fun setToolbar() {
        val appbarLayout = findViewById<AppBarLayout>(R.id.fragment_wallpapers_appbarlayout)
        // The top padding becomes the padding captured at the start plus the status bar inset, so
        // the toolbar clears the transparent status bar. For example, 0 plus a 24px inset gives
        // 24px; the other sides are left unchanged.
        appbarLayout.doOnApplyWindowInsets { view, insets, initialPadding ->
            view.setPadding(view.paddingLeft, initialPadding.top + insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)
        }

        findViewById<Toolbar>(R.id.fragment_wallpapers_toolbar).setNavigationIcon(R.drawable.ic_arrow_back_24px)
        findViewById<Toolbar>(R.id.fragment_wallpapers_toolbar).setNavigationOnClickListener { onBackPressed()}
        findViewById<Toolbar>(R.id.fragment_wallpapers_toolbar).inflateMenu(R.menu.menu_wallpapers)
        findViewById<Toolbar>(R.id.fragment_wallpapers_toolbar).setOnMenuItemClickListener { menuItem ->
            return@setOnMenuItemClickListener when (menuItem.itemId) {
                // The help item opens the dialog and consumes the click. Any other item falls
                // through to the activity's default handling.
                R.id.action_wallpapers_help -> {
                    showWallpapersDialog()
                    true
                }
                else -> super.onOptionsItemSelected(menuItem)
            }
        }
    }

    private fun showWallpapersDialog() {
        val mDialog = AlertDialog.Builder(this).create()
        mDialog.setTitle(getString(R.string.good_job))
        mDialog.setMessage(getString(R.string.desc_wallpapers_set))
        mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.understood)) { _, _ ->
            mDialog.dismiss()
        }
        // getButton returns the button only once the dialog has been shown, so the colour is
        // applied from the show listener.
        mDialog.setOnShowListener {
            val positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.grayish))
        }
        mDialog.show()
    }

    /**
     * Wallpaper 1 has no condition: it is unlocked every time this runs.
     */
    private fun checkWallpaper1() {
        findViewById<TextView>(R.id.wallpaper_1_alpha).alpha = 0f
        findViewById<TextView>(R.id.wallpaper_1_alpha).text = ""

        findViewById<TextView>(R.id.wallpaper_1_alpha).setOnClickListener {
            setWallpaper("black1")
        }
    }

    /**
     * With a network available, this shows a progress dialog and starts a worker thread. The
     * thread fetches both images, then hands back to the UI thread to apply them or to just
     * dismiss. Without a network, only a toast is shown.
     */
    private fun setWallpaper(wallpaperName: String) {
        if ( NetworkTools.isNetworkAvailable(applicationContext,this) ) {
            val progressDialog = AlertDialog.Builder(this).create()
             progressDialog.setMessage(applicationContext.getString(R.string.setting_wallpaper))
             progressDialog.setCanceledOnTouchOutside(false)
             progressDialog.show()

             // The download runs off the main thread because Android rejects network access on the
             // main thread.
             Thread {
                 var homeWallpaper: Bitmap? = null
                 var lockWallpaper: Bitmap? = null
                 try {
                     // File names come from the tile's name plus a suffix, e.g. "night" gives
                     // night_home.png and night_lock.png.
                     val homeWallpaperURL = URL("https://assets.example/external_assets/background/" + wallpaperName + "_home.png")
                     val lockWallpaperURL = URL("https://assets.example/external_assets/background/" + wallpaperName + "_lock.png")
                     // use closes each stream after decoding. decodeStream returns null for data
                     // it cannot decode. An IOException on the home image skips the lock download
                     // entirely.
                     homeWallpaper = homeWallpaperURL.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                     lockWallpaper = lockWallpaperURL.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                 } catch (e: IOException) {
                     Log.out(applicationContext, "setWallpaper()", "host.stjin.cometin", e.toString(), true)
                 }
                 // After trying to get the images now set it on the UI thread
                 runOnUiThread {
                     // If either bitmap is missing, nothing is applied, so home and lock are never
                     // set from only one image.
                     if (homeWallpaper == null || lockWallpaper == null) {
                         progressDialog.dismiss()
                         return@runOnUiThread
                     }
                     val manager = WallpaperManager.getInstance(applicationContext)
                     // The FLAG_SYSTEM and FLAG_LOCK variants of setBitmap need API 24, the same
                     // level that onCreate checks.
                     manager.setBitmap(homeWallpaper, null, true, WallpaperManager.FLAG_SYSTEM)
                     manager.setBitmap(lockWallpaper, null, true, WallpaperManager.FLAG_LOCK)

                     // Opening the home screen lets the user see the new wallpaper right away.
                     val intent = Intent(Intent.ACTION_MAIN)
                     intent.addCategory(Intent.CATEGORY_HOME)
                     intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                     startActivity(intent)
                     progressDialog.dismiss()
                 }
            }.start()


        } else {
            Toast.makeText(
                    applicationContext,
                    applicationContext.resources.getString(R.string.no_internet_connection),
                    Toast.LENGTH_LONG
            ).show()

        }
    }

    /**
     * Wallpaper 2 is unlocked only when the literal version string contains "A-".
     */
    private fun checkWallpaper2() {
        if ("2.2.4".contains("A-")) {
            findViewById<TextView>(R.id.wallpaper_2_alpha).alpha = 0f
            findViewById<TextView>(R.id.wallpaper_2_alpha).text = ""

            findViewById<TextView>(R.id.wallpaper_2_alpha).setOnClickListener {
                setWallpaper("black2")
            }
        }
    }

    /**
     * Wallpaper 3 is unlocked when the same string contains either "B-" or "A-".
     */
    private fun checkWallpaper3() {
        if ("2.2.4".contains("B-") || "2.2.4".contains("A-")) {
            findViewById<TextView>(R.id.wallpaper_3_alpha).alpha = 0f
            findViewById<TextView>(R.id.wallpaper_3_alpha).text = ""

            findViewById<TextView>(R.id.wallpaper_3_alpha).setOnClickListener {
                setWallpaper("dark")
            }
        }
    }

    private fun checkWallpaper4() {
        // Each billing-based check builds its own BillingHelper from the application context and
        // unlocks on a true result.
        if (BillingHelper(applicationContext).hasAccessToCometinCloud()) {
            findViewById<TextView>(R.id.wallpaper_4_alpha).alpha = 0f
            findViewById<TextView>(R.id.wallpaper_4_alpha).text = ""

            findViewById<TextView>(R.id.wallpaper_4_alpha).setOnClickListener {
                setWallpaper("night")
            }
        }
    }

    private fun checkWallpaper5() {
        if (BillingHelper(applicationContext).canUseMoreThan5Modules()) {
            findViewById<TextView>(R.id.wallpaper_5_alpha).alpha = 0f
            findViewById<TextView>(R.id.wallpaper_5_alpha).text = ""

            findViewById<TextView>(R.id.wallpaper_5_alpha).setOnClickListener {
                setWallpaper("pink")
            }
        }
    }

    private fun checkWallpaper6() {
        if (BillingHelper(applicationContext).hasBoughtHalleyBundle()) {
            findViewById<TextView>(R.id.wallpaper_6_alpha).alpha = 0f
            findViewById<TextView>(R.id.wallpaper_6_alpha).text = ""

            findViewById<TextView>(R.id.wallpaper_6_alpha).setOnClickListener {
                setWallpaper("white")
            }
        }
    }

}
