/*
 * Lists the installed modules that support the startup manager, with the modules allowed to start
 * at boot first and the others after. onCreateView either reveals a "no modules" card or calls
 * loadModules. loadModules builds the ordered id list on a background thread. Back on the UI
 * thread it copies that list into modules_ids, creates a fresh StartupManagerAdapter and wraps it
 * in a SimpleSectionedRecyclerViewAdapter that adds two headers. A tap on a toggle flips the
 * module's boot flag through BootHelper and calls loadModules again, so every change rebuilds the
 * list and both adapters. bootHelper must be assigned before loadModules runs.
 */
package host.stjin.cometin.ui.startupmanager

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.transition.MaterialFadeThrough

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ui.SimpleSectionedRecyclerViewAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class StartupManagerFragment : BaseSplitFragment() {

    /**
     * Cleared after the first load so the reloads that follow each toggle do not replay the
     * fall-down animation.
     */
    var shouldAnimateRecyclerview = true
    /**
     * The adapter receives this same list object, so refilling it changes what the adapter shows.
     * It is only changed on the UI thread.
     */
    val modules_ids: ArrayList<String> = ArrayList()
    private lateinit var bootHelper: BootHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_startup_manager, container, false)
        val cardsLl = root.findViewById<LinearLayout>(R.id.startupmanager_cards_ll)
        shiftElementBelowNotch(cardsLl)
        // Must come before loadModules, which reads the lateinit bootHelper from its background
        // block.
        bootHelper = BootHelper(requireContext())

        setCardVisibility(requireContext(), root)
        // With nothing installed, setCardVisibility has already shown the empty card and hidden
        // the progress bar, so no load is started.
        if (ModuleManager(requireContext(), null).getInstalledModules().isNotEmpty()) {
            loadModules(requireContext(), root)
        }

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    /**
     * Loads the modules in a recyclerview.
     */
    internal fun loadModules(context: Context, root: View) {
        doAsync {
            val newIds = ArrayList<String>()
            // Position where the section of modules disabled at boot starts
            var startupManagerEnabledSectionEnd = 0
            val moduleManager = ModuleManager(requireContext(), activity as MainActivity)
            // Two passes over the same installed list keep the installed order within each group.
            for (module in moduleManager.getInstalledModules()) {
                if (bootHelper.shouldBoot(module)) {
                    if (moduleManager.hasStartupManagerSupport(module)) {
                        newIds.add(module)
                        startupManagerEnabledSectionEnd++
                    }
                }
            }

            // Add the disabled modules
            for (module in moduleManager.getInstalledModules()) {
                if (!bootHelper.shouldBoot(module)) {
                    if (moduleManager.hasStartupManagerSupport(module)) {
                        newIds.add(module)
                    }
                }
            }


            // The shared list and the views are touched only here, on the main thread, after the
            // scan has finished.
            uiThread {
                modules_ids.clear()
                modules_ids.addAll(newIds)
                val moduleAdapter = getModuleAdapter()
                val moduleRecyclerView = root.findViewById<RecyclerView>(R.id.frag_startupmanager_recyclerview)

                // Play a layout animation the first time the the modules are loaded. Don't play this anymore on later
                // modules load events
                if (shouldAnimateRecyclerview) {
                    shouldAnimateRecyclerview = false
                    moduleRecyclerView.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
                }


                moduleRecyclerView.layoutManager = LinearLayoutManager(context)

                val sectionList = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
                // When no module is set to boot, no headers are added and the list shows without
                // sections.
                if (bootHelper.getAmountOfModuleThatShouldBoot() > 0) {
                    sectionList.add(SimpleSectionedRecyclerViewAdapter.Section(0, context.resources.getString(R.string.enabled_at_device_boot)))
                    // The position counts module rows only (2 in the A, C, B example), and the
                    // sectioned adapter shifts rows around its headers.
                    sectionList.add(SimpleSectionedRecyclerViewAdapter.Section(startupManagerEnabledSectionEnd, context.resources.getString(R.string.disbled_at_device_boot)))

                }

                val dummy = sectionList.toTypedArray()

                val mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(
                    context,
                    R.layout.startup_manager_listview_section, R.id.section_text, moduleAdapter
                )
                mSectionedAdapter.setSections(dummy)

                moduleRecyclerView.adapter = mSectionedAdapter
                // Set again on every load because each load creates a new adapter.
                moduleAdapter.setStartupCardClickListener(object : StartupManagerAdapter.ClickListener {
                    override fun onClick(
                        pos: Int, aView: View
                    ) {
                        // pos includes header rows, so it is mapped back to an index in
                        // modules_ids before the boot flag is read or written.
                        val realPosition = mSectionedAdapter.sectionedPositionToPosition(pos)
                        if (bootHelper.shouldBoot(modules_ids[realPosition])) {
                            bootHelper.setShouldBoot(modules_ids[realPosition], false)
                        } else {
                            bootHelper.setShouldBoot(modules_ids[realPosition], true)
                        }
                        // A full reload, rather than a single-row refresh, moves the toggled
                        // module into its new section and recomputes the header position.
                        loadModules(requireContext(), root)
                    }

                })

                // Stays visible until the first list has been attached, then is hidden.
                val progressbar = root.findViewById<ProgressBar>(R.id.fragment_startupmanager_progressbar)
                progressbar.visibility = View.GONE
            }
        }
    }


    /**
     * Acts only when nothing is installed. In any other case the progress bar stays visible until
     * loadModules hides it.
     */
    private fun setCardVisibility(context: Context, root: View) {
        val moduleManager = ModuleManager(context)
        // Set visiblity of cards
        //Check if there are installed modules. Else show a card to inform the user that there are no installed modules.
        if (moduleManager.getInstalledModules().isEmpty()) {
            val cardnomodulesinstalled = root.findViewById<LinearLayout>(R.id.module_card_startupmanager_no_modules)
            cardnomodulesinstalled.visibility = View.VISIBLE
            val cardnomodulesinstalledButton = root.findViewById<com.google.android.material.button.MaterialButton>(R.id.module_card_startupmanager_no_modules_button)
            // Sends the user to the modules browser screen so they can install a module.
            cardnomodulesinstalledButton.setOnClickListener {
                (activity as MainActivity).navigateTo(R.id.nav_modules_browser)
            }

            // We're going to hide the progressbar
            val progressbar = root.findViewById<ProgressBar>(R.id.fragment_startupmanager_progressbar)
            progressbar.visibility = View.GONE
        }
    }

    /**
     * Passes modules_ids itself, not a copy, so the adapter sees the ids that loadModules has just
     * filled in.
     */
    internal fun getModuleAdapter(): StartupManagerAdapter {
        return StartupManagerAdapter(
            modules_ids,
            requireContext()
        )
    }

}
