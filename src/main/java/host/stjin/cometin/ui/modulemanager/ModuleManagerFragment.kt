/*
 * Shows the installed modules as a sectioned list, with enabled modules first and disabled ones
 * after, and lets the user toggle, uninstall or open each one. onCreateView shows an empty-state
 * card when nothing is installed and posts a delayed load. onPause cancels that load and onResume
 * reposts it while it is still pending. loadModules reads module data on a background thread, then
 * copies it into the fragment's four parallel lists on the UI thread and rebuilds the adapter and
 * its section headers. A successful toggle or a confirmed removal calls loadModules again, so the
 * whole list is rebuilt rather than patched.
 */
package host.stjin.cometin.ui.modulemanager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.transition.MaterialFadeThrough

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin.utils.ui.SimpleSectionedRecyclerViewAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ModuleManagerFragment : BaseSplitFragment() {

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and the delayed
     * initial load runs there.
     */
    private val handler = Handler()
    /**
     * Assigned in onCreateView, which runs before any list row exists whose toggle listener could
     * use it.
     */
    private lateinit var bootHelper: BootHelper

    /**
     * While true, the next list build plays the fall-down layout animation and then clears this
     * flag, so later reloads appear without replaying it.
     */
    var shouldAnimateRecyclerview = true
    /**
     * The four lists run in parallel: index i in each one describes the same module, in display
     * order with enabled modules first. loadModules keeps these objects and only clears and
     * refills them.
     */
    private val modules_names = ArrayList<String>()
    private val modules_desc = ArrayList<String>()
    private val modules_ids = ArrayList<String>()
    private val modules_removal_notes = ArrayList<String>()
    /**
     * Non-null only between posting the initial load and its start, so onResume knows whether a
     * load is still owed.
     */
    private var pendingLoad: Runnable? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_modulemanager, container, false)
        val modulemanagerLL: LinearLayout = root.findViewById(R.id.frag_modulemanager_LL)


        shiftElementBelowNotch(modulemanagerLL)

        bootHelper = BootHelper(requireContext())

        //Show/hide cards
        setCardVisibility(requireContext(), root)

        // The runnable clears pendingLoad first, so a later onResume does not post a load that has
        // already run. With no installed modules it builds nothing, and the empty card from
        // setCardVisibility stays.
        val load = Runnable {
            pendingLoad = null
            if (ModuleManager(requireContext(), null).getInstalledModules().size > 0) {
                loadModules(requireContext(), root)
            }
        }
        pendingLoad = load
        handler.postDelayed(load, 700)

        return root
    }

    override fun onPause() {
        super.onPause()
        // This drops every queued callback, the pending load included, so no load runs while the
        // fragment is paused. pendingLoad stays set so that onResume can repost it.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // On first show the load was just posted by onCreateView. Removing it before reposting
        // restarts the 700 ms wait instead of queuing the load twice.
        pendingLoad?.let {
            handler.removeCallbacks(it)
            handler.postDelayed(it, 700)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }


    /**
     * The module data is gathered off the UI thread and the RecyclerView is rebuilt on it, with a
     * new ModuleAdapter and sectioned wrapper on every call. The click listeners capture this
     * call's adapter and lists and call loadModules again after a change.
     */
    fun loadModules(context: Context, root: View) {
        doAsync {
            // These locals shadow the fields, so the background work fills its own lists. The
            // fields the adapter reads are changed only inside uiThread.
            val modules_names = ArrayList<String>()
            val modules_desc = ArrayList<String>()
            val modules_ids = ArrayList<String>()
            val modules_removal_notes = ArrayList<String>()

            // This counts the enabled modules and so becomes the list index where the disabled
            // section starts. For example, with A on, B off and C on, the order is A, C, B and
            // this ends at 2.
            var enabledModuleEndSection = 0

            //put the enabled modules at the top
            val moduleManager = ModuleManager(requireContext(), activity as MainActivity)
            // The installed modules are walked twice, with status read in each pass: the first
            // pass keeps enabled ones and the second keeps the rest.
            for (installedModule in moduleManager.getInstalledModules()) {
                if (ModuleManager.getModuleStatus(context, installedModule)) {
                    modules_names.add(ModuleManager.getModuleName(context, installedModule))
                    modules_desc.add(ModuleManager.getModuleInfo(context, installedModule))
                    modules_ids.add(installedModule)
                    modules_removal_notes.add(ModuleManager.getRemovalNotes(context, installedModule))
                    enabledModuleEndSection++
                }
            }

            //put the inactive modules at the bottom
            for (installedModule in moduleManager.getInstalledModules()) {
                if (!ModuleManager.getModuleStatus(context, installedModule)) {
                    modules_names.add(ModuleManager.getModuleName(context, installedModule))
                    modules_desc.add(ModuleManager.getModuleInfo(context, installedModule))
                    // The adds come in a different order than in the first loop, but each list
                    // still gains exactly one entry per module, so the indices stay aligned.
                    modules_removal_notes.add(ModuleManager.getRemovalNotes(context, installedModule))
                    modules_ids.add(installedModule)
                }
            }

            uiThread {
                val fragment = this@ModuleManagerFragment
                fragment.modules_names.clear()
                fragment.modules_names.addAll(modules_names)
                fragment.modules_desc.clear()
                fragment.modules_desc.addAll(modules_desc)
                fragment.modules_ids.clear()
                fragment.modules_ids.addAll(modules_ids)
                fragment.modules_removal_notes.clear()
                fragment.modules_removal_notes.addAll(modules_removal_notes)
                val moduleAdapter = getModuleAdapter()
                //Make RecyclerView
                val recyclerView: RecyclerView = root.findViewById(R.id.frag_modulemanager_recyclerview)

                // Only the first build after the flag is set gets the layout animation.
                if (shouldAnimateRecyclerview) {
                    shouldAnimateRecyclerview = false
                    val resId = R.anim.layout_animation_fall_down
                    val animation: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(context, resId)
                    recyclerView.layoutAnimation = animation
                }
                //set layoutManager
                recyclerView.layoutManager = LinearLayoutManager(context)

                val section: MutableList<SimpleSectionedRecyclerViewAdapter.Section> = ArrayList()
                // Headers are added only when at least one module is active. They sit before list
                // index 0 and before index enabledModuleEndSection. If every module is enabled,
                // the disabled header falls after the last row with no items under it.
                if (moduleManager.countActiveModules() > 0) {
                    section.add(
                        SimpleSectionedRecyclerViewAdapter.Section(
                            0,
                            context.resources.getString(R.string.enabled_modules)
                        )
                    )
                    section.add(
                        SimpleSectionedRecyclerViewAdapter.Section(
                            enabledModuleEndSection,
                            context.resources.getString(R.string.disabled_modules)
                        )
                    )
                }

                // The wrapper inserts header rows, so its adapter positions no longer match
                // indices into the parallel lists.
                val mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(
                    context,
                    R.layout.module_manager_list_section,
                    R.id.section_text,
                    moduleAdapter
                )
                mSectionedAdapter.setSections(section.toTypedArray<SimpleSectionedRecyclerViewAdapter.Section>())
                recyclerView.adapter = mSectionedAdapter

                moduleAdapter.setOnToggleStatusButtonClickListener(object : ModuleAdapter.ClickListener {
                    override fun onClick(pos: Int, aView: View) {
                        // The row position is mapped back to a list index. With headers before
                        // indices 0 and 2, the rows are header, A, C, header, B, so B's position 4
                        // maps to index 2.
                        val sectionedPosition: Int = mSectionedAdapter.sectionedPositionToPosition(pos)
                        // Status is read fresh at click time rather than taken from the displayed
                        // list.
                        if (ModuleManager.getModuleStatus(context, modules_ids[sectionedPosition])) {
                            ModuleManager.setModuleStatus(context, modules_ids[sectionedPosition], false)
                            // Disabling also stops that module's boot receiver before the list is
                            // rebuilt.
                            bootHelper.stopBootReceiver(modules_ids[sectionedPosition])
                            loadModules(context, root)
                        } else {

                            // When setModuleStatus returns false, the module stays disabled, no
                            // boot receiver is started, no reload happens and only the dialog
                            // appears.
                            if (ModuleManager.setModuleStatus(context, modules_ids[sectionedPosition], true)) {
                                bootHelper.startBootReceiver(modules_ids[sectionedPosition])
                                loadModules(context, root)

                            } else {
                                //maximum number of active modules reached, show dialog
                                ModuleDialogs.reachedMaximumModulesDialog((activity as MainActivity), context)
                            }

                        }
                    }
                })

                moduleAdapter.setOnUninstallButtonClickListener(object : ModuleAdapter.ClickListener {
                    override fun onClick(pos: Int, aView: View) {
                        val sectionedPosition: Int = mSectionedAdapter.sectionedPositionToPosition(pos)
                        //Show Dialog
                        val dialog = AlertDialog.Builder(context).create()
                        // The title and message come from the index-aligned lists. The removal
                        // notes feed the confirmation text.
                        dialog.setTitle(modules_names[sectionedPosition])
                        dialog.setMessage(
                            context.getString(
                                R.string.module_remove_confirmation,
                                modules_names[sectionedPosition],
                                modules_removal_notes[sectionedPosition]
                            )
                        )
                        dialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            context.getString(R.string.remove),
                        ) { dialog, _ ->
                            moduleManager.removeModule(modules_ids[sectionedPosition])
                            loadModules(context, root)
                        }
                        dialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            context.getString(R.string.cancel),
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }

                        // The button colors are set in the show listener because AlertDialog
                        // creates its buttons only when the dialog is shown, so getButton has
                        // nothing to return before that.
                        dialog.setOnShowListener {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(context, R.color.uninstallColor))
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
                        }
                        dialog.show()
                    }
                })

                moduleAdapter.setOnMoreInfoButtonClickListener(object : ModuleAdapter.ClickListener {
                    override fun onClick(pos: Int, aView: View) {
                        val sectionedPosition: Int = mSectionedAdapter.sectionedPositionToPosition(pos)

                        val openModuleActivity = Intent(context, ModuleActivity::class.java)
                        openModuleActivity.putExtra("module", modules_ids[sectionedPosition])
                        // Request code 2 is the one onActivityResult checks for.
                        startActivityForResult(openModuleActivity, 2)
                    }
                })

                // The progress bar is hidden only after a list has been built. setCardVisibility
                // hides it for the empty case.
                root.findViewById<ProgressBar>(R.id.fragment_modulemanager_progressbar).visibility = View.GONE
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the module screen opened above with request code 2 are handled here.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // A value of 0 means no destination was requested, so nothing happens.
                val browseTo = data!!.getIntExtra("module_to_browse_to", 0)

                if (browseTo != 0) {
                    (activity as MainActivity).navigateTo(browseTo)
                }
            }
        }
    }

    /**
     * With no installed modules, the empty card and its button to the module browser are shown.
     * The progress bar is hidden here because the delayed load will not build a list to hide it.
     */
    private fun setCardVisibility(context: Context, root: View) {
        if (ModuleManager(context).getInstalledModules().isEmpty()) {
            //No Module cards
            val modules_notinstalled: LinearLayout =
                root.findViewById(R.id.module_card_modulemanager_no_modules)
            modules_notinstalled.visibility = View.VISIBLE
            root.findViewById<MaterialButton>(R.id.module_card_modulemanager_no_modules_button)
                .setOnClickListener { (activity as MainActivity).navigateTo(R.id.nav_modules_browser) }

            root.findViewById<ProgressBar>(R.id.fragment_modulemanager_progressbar).visibility = View.GONE
        }
    }

    /**
     * The adapter is built from the fragment's field lists, so it is only meaningful after
     * loadModules has refilled them. The removal notes are not passed, because only the uninstall
     * dialog reads them.
     */
    private fun getModuleAdapter(): ModuleAdapter {
        val moduleAdapter = ModuleAdapter(
            R.layout.modulemanager_list_item,
            modules_ids,
            modules_names,
            modules_desc, requireContext(), activity as MainActivity
        )
        return moduleAdapter
    }
}
