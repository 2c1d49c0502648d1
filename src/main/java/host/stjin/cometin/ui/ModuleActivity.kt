/*
 * Reads a module id from the "module" intent extra, sets up the activity's views for it and
 * navigates the module NavHost to the matching destination. On the first launch, while the stored
 * "showcase_shown_modulemanager_v2" flag is not true, it sets that flag and shows a showcase
 * bubble pointing at the module toolbar. navigateToModule compares the id with a fixed set of
 * string resources and falls back to a caller-given destination id.
 */
package host.stjin.cometin.ui

import android.graphics.PixelFormat
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder
import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.R
import host.stjin.cometin.settings.IntroductionManager

class ModuleActivity : BaseSplitActivity() {
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Once the window is attached, its pixel format is set to 32-bit RGBA.
        window.setFormat(PixelFormat.RGBA_8888)
    }

    /**
     * Assigned in checkIfShouldPlayShowcase before setUpListeners reads it, so setUpListeners must
     * only run after that assignment.
     */
    private lateinit var introductionManager: IntroductionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module)
        checkForDarkModeAndSetFlags()

        val arguments = intent.extras
        // Null when the intent has no extras or no "module" key; then the let block is skipped and
        // no view set-up or navigation happens.
        module_id = arguments?.getString("module")

        module_id?.let {
            initialiseViewsForModuleActivity(it)
            navigateToModule(it)
        }

        // Runs whether or not a module id was found.
        checkIfShouldPlayShowcase()
    }

    private fun checkIfShouldPlayShowcase() {
        introductionManager = IntroductionManager(this)
        if (!introductionManager.getSettingsBool("showcase_shown_modulemanager_v2")) {
            setUpListeners()
        }
    }

    private fun setUpListeners() {
        // The flag is stored before show(), so the bubble is shown only once.
        introductionManager.putSettingsBool("showcase_shown_modulemanager_v2", true)
        val showcase = card6ShowCase()
        showcase.show()
    }

    private fun card6ShowCase(): BubbleShowCaseBuilder {
        // Returns an unshown builder; the caller calls show(). The target toolbar is looked up
        // with findViewById, so setContentView must already have run.
        return BubbleShowCaseBuilder(this) //Activity instance
            .title(resources.getString(R.string.showcase_text_title_6)) //Any title for the bubble view
            .description(resources.getString(R.string.showcase_text_desc_6)) //More detailed description
            .backgroundColor(ContextCompat.getColor(this, R.color.colorAccent)) //Bubble background color
            .targetView(findViewById<Toolbar>(R.id.fragment_module_toolbar_status)) //View to point out
    }

    override fun onBackPressed() {
        // finish() after super closes the activity even when super only handled the back press
        // inside it, for example through a registered back callback.
        super.onBackPressed()
        finish()
    }


    /**
     * The chain compares module_id with localized string resources by equality, and the first
     * match wins. For example, an id equal to the text of module_cometin_caffeine navigates to
     * nav_module_caffeine. A null id does nothing, and an id that matches no entry navigates to
     * resID, which defaults to 0.
     */
    fun navigateToModule(module_id: String?, resID: Int = 0) {
        // Looks up the NavController of the NavHost with this view id in the layout set in
        // onCreate, so it needs setContentView to have run first.
        val navController = findNavController(R.id.nav_host_fragment_module_activity)

        module_id?.let {

            if (it == (getString(R.string.module_cometin_ambientdisplay)))
                navController.navigate(R.id.nav_module_ambient_display)
            else if (it == (getString(R.string.module_cometin_ambientsound)))
                navController.navigate(R.id.nav_module_ambient_sound)
            else if (it == (getString(R.string.module_cometin_applock)))
                navController.navigate(R.id.nav_module_applock)
            else if (it == (getString(R.string.module_cometin_betterrotation)))
                navController.navigate(R.id.nav_module_better_rotation)
            else if (it == (getString(R.string.module_cometin_caffeine)))
                navController.navigate(R.id.nav_module_caffeine)
            else if (it == (getString(R.string.module_cometin_darkerbrightness)))
                navController.navigate(R.id.nav_module_darker_brightness)
            else if (it == (getString(R.string.module_cometin_fliptoshhh)))
                navController.navigate(R.id.nav_module_flip_to_shhh)
            else if (it == (getString(R.string.module_cometin_headsup)))
                navController.navigate(R.id.nav_module_heads_up)
            else if (it == (getString(R.string.module_cometin_immersive)))
                navController.navigate(R.id.nav_module_immersive)
            else if (it == (getString(R.string.module_cometin_locationspoofer)))
                navController.navigate(R.id.nav_module_location_spoofer)
            else if (it == (getString(R.string.module_cometin_parallel)))
                navController.navigate(R.id.nav_module_parallel)
            else if (it == (getString(R.string.module_cometin_pocketmode)))
                navController.navigate(R.id.nav_module_pocketmode)
            else if (it == (getString(R.string.module_cometin_remapassistant)))
                navController.navigate(R.id.nav_module_remap_assistant)
            else if (it == (getString(R.string.module_cometin_shakeactions)))
                navController.navigate(R.id.nav_module_shakeactions)
            else if (it == (getString(R.string.module_cometin_statusbartools)))
                navController.navigate(R.id.nav_module_statusbar_tools)
            else if (it == (getString(R.string.module_cometin_sync)))
                navController.navigate(R.id.nav_module_cometin_sync)
            else
                navController.navigate(resID)
        }


    }
}
