/*
 * Shows the module catalogue screen. It has a horizontal row of four fixed featured modules and a
 * vertical list of every module from the string and int array resources, which a search bar can
 * narrow by text. Both lists are built off the main thread with doAsync and then bound on the UI
 * thread through a ModuleAdapter that reads the fragment's parallel lists. Tapping install either
 * opens the module manager screen, shows an unsupported dialog, or asks for confirmation before
 * installing and reloading both lists. The first load is posted 700 ms after the view is created,
 * and pause and resume cancel and repost it until it has run.
 */
package host.stjin.cometin.ui.modulebrowser

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.transition.MaterialFadeThrough

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.utils.log.LogClass
import host.stjin.cometin.utils.ui.SimpleSectionedRecyclerViewAdapter
import host.stjin.cometin.utils.ui.SimpleSectionedRecyclerViewAdapter.Section

import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Keeps two sets of five parallel lists, one for the full list and one for the featured row. The
 * n-th entry of every list in a set describes the same module, so any add or clear must touch all
 * five lists together.
 */
class ModuleBrowserFragment : BaseSplitFragment() {
    /**
     * Backing lists for the vertical list. loadModules refills them only on the UI thread, and its
     * click listeners index them with the position returned by sectionedPositionToPosition.
     */
    internal val modules_names = ArrayList<String>()
    internal val modules_desc = ArrayList<String>()
    internal val modules_ids = ArrayList<String>()
    internal val modules_visible = ArrayList<Int>()
    internal val modules_min_sdk = ArrayList<Int>()

    /**
     * Backing lists for the horizontal featured row. Its click listeners index them directly by
     * adapter position, because that adapter has no section header.
     */
    internal val fav_modules_names = ArrayList<String>()
    internal val fav_modules_desc = ArrayList<String>()
    internal val fav_modules_ids = ArrayList<String>()
    internal val fav_modules_visible = ArrayList<Int>()
    internal val fav_modules_min_sdk = ArrayList<Int>()
    /**
     * Starts true so that only the first loadModules call installs the fall-down layout animation.
     * Later reloads from search, close or install appear without it.
     */
    internal var shouldAnimateRecyclerview = true

    /**
     * Posts the first delayed load on the main looper. onPause clears every callback and message
     * on it.
     */
    private val handler = Handler()
    /**
     * Holds the first-load task while it is still waiting to run. It becomes null as soon as the
     * task starts, and onResume uses that to decide whether to repost.
     */
    private var pendingLoad: Runnable? = null
    /**
     * Remembers the scroll listener added by the last loadModules call, so the next call can
     * remove it before adding a new one.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Inflates the layout and wires the search controls and the description tap right away. The
     * two module loads are deferred to a Runnable posted 700 ms later, so the screen appears
     * before any list is built.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_modulebrowser, container, false)
        val llHolder = root.findViewById<LinearLayout>(R.id.frag_modulebrowser_LL)
        shiftElementBelowNotch(llHolder)

        setSearch(requireContext(), root)

        setOnDescClickListener(requireContext(), root)
        //Load the modules async with a delay.
        pendingLoad = Runnable {
            // Cleared first, so a pause and resume after this point do not repost a load that has
            // already started.
            pendingLoad = null
            loadUserFavoritesModules(requireContext(), root)
            loadModules(requireContext(), root)
            // Shows the search FAB only if it is not already visible or animating in, to avoid
            // restarting its show animation.
            if (!root.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab).isOrWillBeShown){
                root.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab).show()
            }
        }
        // pendingLoad is non-null here because it was assigned on the line above. The same 700 ms
        // delay is reused by onResume.
        handler.postDelayed(pendingLoad!!, 700)


        return root
    }

    /**
     * onCreateView posts the delayed load. A load dropped here is posted again on resume.
     */
    override fun onPause() {
        super.onPause()
        //cancels the delayed module loading when the fragment is paused
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Works together with onPause. Once the task has run, pendingLoad is null and a resume does
     * nothing.
     */
    override fun onResume() {
        super.onResume()
        // posts the delayed module loading again if it has not run yet
        pendingLoad?.let {
            // Removes any copy already queued before posting it again, so the load cannot be
            // queued twice.
            handler.removeCallbacks(it)
            handler.postDelayed(it, 700)
        }
    }

    /**
     * Tapping the header description opens a dialog that renders an HTML string resource.
     * LinkMovementMethod makes the links inside that text clickable.
     */
    private fun setOnDescClickListener(context: Context, root: View) {
        root.findViewById<TextView>(R.id.frag_modulebrowser_desc_text).setOnClickListener {
            val view = LayoutInflater.from(context).inflate(
                R.layout.html_dialog,
                parentView,
                false
            )

            val dialog = AlertDialog.Builder(requireContext()).create()
            dialog.setView(view)

            val textId = view.findViewById<TextView>(R.id.htmlText)
            textId.movementMethod = LinkMovementMethod.getInstance()
            // From API 24 the two-argument fromHtml with legacy mode is used. Older devices use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textId.text = Html.fromHtml(
                    context.resources.getString(R.string.desc_howdomoduleswork),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                @Suppress("DEPRECATION")
                textId.text =
                    Html.fromHtml(context.resources.getString(R.string.desc_howdomoduleswork))
            }



            dialog.setTitle(context.resources.getString(R.string.how_do_modules_work))


            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.close)
            ) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }

            // The button color is set in the show listener because AlertDialog.getButton returns
            // the button only once the dialog has been shown.
            dialog.setOnShowListener {
                val dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                dialogButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.grayish
                    )
                )

            }

            dialog.show()
        }
    }

    /**
     * Sets fade-through transitions for navigating into and out of this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        exitTransition = MaterialFadeThrough().apply {}
        enterTransition = MaterialFadeThrough().apply {}
    }

    /**
     * Slides the search bar in or out from the bottom over 400 ms. beginDelayedTransition has to
     * run before the visibility change so that the change is animated, and the transition targets
     * only the search bar.
     */
    private fun toggleSearchBar(root: View, show: Boolean) {
        val dispatcherLayout = root.findViewById<ViewGroup>(R.id.frag_modulebrowser_CL)
        val slideTransition: Transition = Slide(Gravity.BOTTOM)
        slideTransition.duration = 400
        slideTransition.addTarget(root.findViewById<LinearLayout>(R.id.frag_modulebrowser_search_bar))
        TransitionManager.beginDelayedTransition(dispatcherLayout, slideTransition)
        root.findViewById<LinearLayout>(R.id.frag_modulebrowser_search_bar).visibility =
            if (show) View.VISIBLE else View.GONE
    }

    /**
     * Attaches the search handlers. The FAB and the search bar replace each other: opening search
     * hides the FAB, and closing search brings back the FAB and the featured row.
     */
    private fun setSearch(context: Context, root: View) {
        root.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab)
            .setOnClickListener {
                root.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab).hide()
                toggleSearchBar(root, true)
            }

        root.findViewById<ImageView>(R.id.frag_modulebrowser_search_close).setOnClickListener {
            root.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab).show()
            toggleSearchBar(root, false)
            root.findViewById<RecyclerView>(R.id.frag_modulebrowser_recyclerview_user_fav).visibility = View.VISIBLE

            // Closing search reloads the list with an empty filter, which restores every module.
            loadModules(context, root)
        }

        // Search runs on the IME search action, or on IME_NULL, which an Enter key press reports.
        // Returning false leaves the event unconsumed.
        root.findViewById<TextInputEditText>(R.id.frag_modulebrowser_search_TIET).setOnEditorActionListener { textView, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                checkSecretCodes(context, textView.text.toString())
                // The featured row is hidden while search results are shown. An empty query still
                // lists every module, but the row stays hidden until search is closed.
                root.findViewById<RecyclerView>(R.id.frag_modulebrowser_recyclerview_user_fav).visibility = View.GONE
                loadModules(context, root, textView.text.toString())
            }
            false
        }

    }

    /**
     * Compares the whole query, case-sensitively, against fixed strings. Only an exact match has
     * any effect.
     */
    private fun checkSecretCodes(context: Context, searchQuery: String) {
        BillingHelper(context)
        // No action is bound to these codes
        if (searchQuery == "motherlode") {
        }
        if (searchQuery == "fallingfromthesky") {
        }
        // This exact query starts a log service through LogClass, passing the hosting
        // MainActivity.
        if (searchQuery == "debuggerinoValentino") {
            LogClass(context).createLogService(activity as MainActivity)
        }
    }

    /**
     * Rebuilds the vertical list. It reads the module arrays on a background thread, optionally
     * keeping only the entries whose name or description contains filter. On the UI thread it
     * swaps the results into the modules lists, creates a new adapter wrapped in a single-section
     * adapter, and reattaches the click and scroll listeners. The five module arrays must have the
     * same length, because one index is used across all of them.
     */
    internal fun loadModules(context: Context, root: View, filter: String = "") {
        doAsync {
            // Each load fills fresh lists that replace the bound ones on the UI thread, so repeated
            // loads (search, close, install) do not append duplicates.
            val newNames = ArrayList<String>()
            val newDesc = ArrayList<String>()
            val newIds = ArrayList<String>()
            val newVisible = ArrayList<Int>()
            val newMinSdk = ArrayList<Int>()
            // Created on the background thread and captured by the click listeners below, which
            // use it to check and install modules.
            val moduleManager =
                ModuleManager(requireContext(), (activity as MainActivity))


            // Matching is case-insensitive in the default locale. For example, "Shake" becomes
            // "shake" and matches any entry whose name or description contains those letters in
            // any case.
            if (filter.isNotEmpty()) {
                val lowerFilter = filter.lowercase(Locale.getDefault())
                for ( i in resources.getStringArray(R.array.modules_name).indices){
                    val title = resources.getStringArray(R.array.modules_name)[i].lowercase(Locale.getDefault())
                    val desc = resources.getStringArray(R.array.modules_desc)[i].lowercase(Locale.getDefault())

                    if (title.contains(lowerFilter) || desc.contains(lowerFilter)){
                        newNames.add(resources.getStringArray(R.array.modules_name)[i])
                        newDesc.add(resources.getStringArray(R.array.modules_desc)[i])
                        newIds.add(resources.getStringArray(R.array.modules_id)[i])
                        newVisible.add(resources.getIntArray(R.array.modules_visible)[i])
                        newMinSdk.add(resources.getIntArray(R.array.modules_min_sdk)[i])
                    }
                }
            } else {
                // With no filter, every index of the id array is copied, keeping the resource
                // order.
                for (i in resources.getStringArray(R.array.modules_id).indices) {
                    newNames.add(resources.getStringArray(R.array.modules_name)[i])
                    newDesc.add(resources.getStringArray(R.array.modules_desc)[i])
                    newIds.add(resources.getStringArray(R.array.modules_id)[i])
                    newVisible.add(resources.getIntArray(R.array.modules_visible)[i])
                    newMinSdk.add(resources.getIntArray(R.array.modules_min_sdk)[i])
                }
            }

            // The getter builds a new ModuleAdapter on every read, so it is read once here. The
            // listeners set below then land on the same instance that is attached to the
            // RecyclerView. The adapter is given the modules list objects that the UI block
            // refills next.
            val moduleAdapter = moduleAdapter

            // The background thread fills only local lists, and the shared lists change only here
            // on the main thread. The adapter therefore never sees a list that is only partly
            // filled.
            uiThread {
                modules_names.clear()
                modules_names.addAll(newNames)
                modules_desc.clear()
                modules_desc.addAll(newDesc)
                modules_ids.clear()
                modules_ids.addAll(newIds)
                modules_visible.clear()
                modules_visible.addAll(newVisible)
                modules_min_sdk.clear()
                modules_min_sdk.addAll(newMinSdk)
                // The fall-down animation is applied only on the first call, which flips the flag
                // off.
                val recyclerView = root.findViewById<RecyclerView>(R.id.frag_modulebrowser_recyclerview)
                if (shouldAnimateRecyclerview) {
                    shouldAnimateRecyclerview = false
                    val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
                    recyclerView.layoutAnimation = controller
                }
                recyclerView.layoutManager = LinearLayoutManager(context)


                // There is one section, headed "all modules", at position 0. Its header takes up
                // an adapter row, so list positions and adapter positions differ by that header.
                val sections: ArrayList<Section> = ArrayList()

                //Sections
                sections.add(Section(0, context.resources.getString(R.string.all_modules)))

                //Add your adapter to the sectionAdapter
                val dummy =
                    arrayOfNulls<Section>(sections.size)
                // Wraps the module adapter so the section header row is inserted before the module
                // rows.
                val sectionedModuleAdapter = SimpleSectionedRecyclerViewAdapter(
                    context,
                    R.layout.module_browser_list_section,
                    R.id.section_text,
                    moduleAdapter
                )
                // toArray fills the pre-sized array and returns it.
                sectionedModuleAdapter.setSections(sections.toArray(dummy))

                //Apply this adapter to the RecyclerView
                recyclerView.adapter = sectionedModuleAdapter

                // Handles an install tap in three ways. An installed module opens the manage
                // screen, a device SDK below the module's minimum shows an unsupported dialog, and
                // any other case asks for confirmation.
                moduleAdapter.setOnInstallButtonClickListener { position, v ->
                    //This will get the module id from the original (non section) position by transforming the position (of the sectionedAdapter) to the original position using the sectionadapter
                    val positionOfModuleInList = sectionedModuleAdapter.sectionedPositionToPosition(
                        position
                    )
                    if (moduleManager.isModuleInstalled(modules_ids[positionOfModuleInList])) {
                        (activity as MainActivity).navigateTo(R.id.nav_modules_manage)
                    } else {
                        // Compares the device API level with the module's minimum. For example, a
                        // device on 28 and a module needing 29 gets the unsupported dialog with
                        // only a close button.
                        if (Build.VERSION.SDK_INT < modules_min_sdk[positionOfModuleInList]) {
                            val dialog =
                                AlertDialog.Builder(requireContext()).create()
                            dialog.setTitle(modules_names[positionOfModuleInList])
                            dialog.setMessage(context.getString(R.string.module_does_not_exist_or_not_supported))
                            dialog.setButton(
                                DialogInterface.BUTTON_NEGATIVE,
                                context.getString(R.string.close)
                            ) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }

                            dialog.setOnShowListener {
                                val pButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                val nButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

                                nButton.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.grayish
                                    )
                                )
                            }
                            dialog.show()
                        } else {
                            val dialog =
                                AlertDialog.Builder(requireContext()).create()
                            dialog.setTitle(modules_names[positionOfModuleInList])
                            dialog.setMessage(
                                context.getString(
                                    R.string.module_install_confirmation,
                                    modules_names[positionOfModuleInList]
                                )
                            )

                            // Confirming installs the module by id, then reloads the featured row
                            // and this list. The current filter is passed again, so search results
                            // remain after the install.
                            dialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                context.getString(R.string.install)
                            ) { dialogInterface, _ ->
                                moduleManager.installModule(modules_ids[positionOfModuleInList])
                                //refresh favorites
                                loadUserFavoritesModules(context, root)
                                loadModules(context, root, filter)
                            }

                            dialog.setButton(
                                DialogInterface.BUTTON_NEGATIVE,
                                context.getString(R.string.cancel)
                            ) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }

                            dialog.setOnShowListener {
                                val pButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                val nButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

                                pButton.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.colorAccent
                                    )
                                )
                                nButton.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.grayish
                                    )
                                )

                            }
                            dialog.show()

                        }
                    }
                }

                // Opens a dialog with the module's description rendered as HTML, using the same
                // API-level split as the header dialog.
                moduleAdapter.setOnMoreInfoButtonClickListener { position, v ->
                    //This will get the original (non section) position by transforming the position (of the sectionedAdapter) using the sectionadapter
                    val positionOfModuleInList = sectionedModuleAdapter.sectionedPositionToPosition(
                        position
                    )

                    val view = LayoutInflater.from(context).inflate(
                        R.layout.html_dialog,
                        parentView,
                        false
                    )

                    val dialog = AlertDialog.Builder(requireContext()).create()
                    dialog.setView(view)

                    val textId = view.findViewById<TextView>(R.id.htmlText)
                    textId.movementMethod = LinkMovementMethod.getInstance()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textId.text = Html.fromHtml(
                            modules_desc[positionOfModuleInList],
                            Html.FROM_HTML_MODE_LEGACY
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        textId.text = Html.fromHtml(modules_desc[positionOfModuleInList])
                    }

                    dialog.setTitle(modules_names[positionOfModuleInList])


                    dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        context.getString(R.string.close)
                    ) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }

                    dialog.setOnShowListener {
                        val dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        dialogButton.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.grayish
                            )
                        )

                    }

                    dialog.show()
                }

                //recyclerview scroll listener to hide and show the FAB
                scrollListener?.let { recyclerView.removeOnScrollListener(it) }
                // loadModules runs again after each search, close and install, so the previous
                // listener is removed before this one is added. Only one listener then drives the
                // FAB.
                scrollListener = object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // When scrolling stops, the FAB returns only if the search bar is
                            // hidden, because the bar takes the FAB's place while it is open. Any
                            // other scroll state hides the FAB.
                            if (root.findViewById<LinearLayout>(R.id.frag_modulebrowser_search_bar).visibility != View.VISIBLE){
                                root.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab).show()
                            }
                        } else {
                            root.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab).hide()
                        }

                        super.onScrollStateChanged(recyclerView, newState)

                    }
                }
                recyclerView.addOnScrollListener(scrollListener!!)
                // Hide the progressbar
                root.findViewById<ProgressBar>(R.id.fragment_modulebrowser_progressbar).visibility = View.GONE
            }
        }
    }


    /**
     * Fills the featured row with four fixed modules in a fixed order. It looks up each module's
     * visibility and minimum SDK from ModuleManager by its id string resource. The favorites lists
     * are cleared and refilled in place on the background thread, and the horizontal paging row is
     * then bound on the UI thread.
     */
    internal fun loadUserFavoritesModules(context: Context, root: View) {
        doAsync {
            fav_modules_names.clear()
            fav_modules_desc.clear()
            fav_modules_ids.clear()
            fav_modules_visible.clear()
            fav_modules_min_sdk.clear()
            val moduleManager =
                ModuleManager(requireContext(), (activity as MainActivity))

            fav_modules_names.add(resources.getString(R.string.module_title_cometin_betterrotation))
            fav_modules_desc.add(resources.getString(R.string.module_desc_cometin_betterrotation))
            fav_modules_ids.add(resources.getString(R.string.module_cometin_betterrotation))
            fav_modules_visible.add(
                ModuleManager.getIsModuleVisible(
                    context,
                    resources.getString(R.string.module_cometin_betterrotation)
                )
            )
            fav_modules_min_sdk.add(
                ModuleManager.getMinimumSDK(
                    context,
                    resources.getString(R.string.module_cometin_betterrotation)
                )
            )

            fav_modules_names.add(resources.getString(R.string.module_title_cometin_ambientdisplay))
            fav_modules_desc.add(resources.getString(R.string.module_desc_cometin_ambientdisplay))
            fav_modules_ids.add(resources.getString(R.string.module_cometin_ambientdisplay))
            fav_modules_visible.add(
                ModuleManager.getIsModuleVisible(
                    context,
                    resources.getString(R.string.module_cometin_ambientdisplay)
                )
            )

            fav_modules_min_sdk.add(
                ModuleManager.getMinimumSDK(
                    context,
                    resources.getString(R.string.module_cometin_ambientdisplay)
                )
            )

            fav_modules_names.add(resources.getString(R.string.module_title_cometin_shakeactions))
            fav_modules_desc.add(resources.getString(R.string.module_desc_cometin_shakeactions))
            fav_modules_ids.add(resources.getString(R.string.module_cometin_shakeactions))
            fav_modules_visible.add(
                ModuleManager.getIsModuleVisible(
                    context,
                    resources.getString(R.string.module_cometin_shakeactions)
                )
            )

            fav_modules_min_sdk.add(
                ModuleManager.getMinimumSDK(
                    context,
                    resources.getString(R.string.module_cometin_shakeactions)
                )
            )

            fav_modules_names.add(resources.getString(R.string.module_title_cometin_remapassistant))
            fav_modules_desc.add(resources.getString(R.string.module_desc_cometin_remapassistant))
            fav_modules_ids.add(resources.getString(R.string.module_cometin_remapassistant))
            fav_modules_visible.add(
                ModuleManager.getIsModuleVisible(
                    context,
                    resources.getString(R.string.module_cometin_remapassistant)
                )
            )

            fav_modules_min_sdk.add(
                ModuleManager.getMinimumSDK(
                    context,
                    resources.getString(R.string.module_cometin_remapassistant)
                )
            )

            // Read once, because favModuleAdapter builds a new adapter on every access. This keeps
            // the listeners on the attached instance.
            val moduleAdapter = favModuleAdapter

            uiThread {
                val recyclerView = root.findViewById<RecyclerView>(R.id.frag_modulebrowser_recyclerview_user_fav)
                // Uses a horizontal layout so the featured modules scroll sideways.
                recyclerView.layoutManager = LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                val snapHelper = PagerSnapHelper()
                // attachToRecyclerView throws if another fling listener is already set. On later
                // reloads the helper from the first call is still attached, so a new one is added
                // only when none is present.
                if (recyclerView.onFlingListener == null) {
                    snapHelper.attachToRecyclerView(recyclerView)
                }

                recyclerView.adapter = moduleAdapter

                // Follows the same three-way install logic as the full list, but indexes the
                // favorites lists directly by position.
                moduleAdapter.setOnInstallButtonClickListener { position, _ ->
                    if (moduleManager.isModuleInstalled(fav_modules_ids[position])) {
                        (activity as MainActivity).navigateTo(R.id.nav_modules_manage)
                    } else {
                        if (Build.VERSION.SDK_INT < fav_modules_min_sdk[position]) {
                            val dialog =
                                AlertDialog.Builder(requireContext()).create()
                            dialog.setTitle(fav_modules_names[position])
                            dialog.setMessage(context.getString(R.string.module_does_not_exist_or_not_supported))
                            dialog.setButton(
                                DialogInterface.BUTTON_NEGATIVE,
                                context.getString(R.string.close)
                            ) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }

                            dialog.setOnShowListener {
                                val pButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                val nButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

                                nButton.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.grayish
                                    )
                                )
                            }
                            dialog.show()
                        } else {
                            val dialog =
                                AlertDialog.Builder(requireContext()).create()
                            dialog.setTitle(fav_modules_names[position])
                            dialog.setMessage(
                                context.getString(
                                    R.string.module_install_confirmation,
                                    fav_modules_names[position]
                                )
                            )

                            // After installing, both lists are reloaded, and the full list is
                            // reloaded with an empty filter.
                            dialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                context.getString(R.string.install)
                            ) { dialogInterface, _ ->
                                moduleManager.installModule(fav_modules_ids[position])
                                //refresh favorites
                                loadUserFavoritesModules(context, root)
                                loadModules(context, root)
                            }

                            dialog.setButton(
                                DialogInterface.BUTTON_NEGATIVE,
                                context.getString(R.string.cancel)
                            ) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }

                            dialog.setOnShowListener {
                                val pButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                val nButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

                                pButton.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.colorAccent
                                    )
                                )
                                nButton.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.grayish
                                    )
                                )

                            }
                            dialog.show()

                        }
                    }
                }

                // Shows the featured module's HTML description in the same dialog layout used by
                // the full list.
                moduleAdapter.setOnMoreInfoButtonClickListener { position, _ ->
                    val view = LayoutInflater.from(context).inflate(
                        R.layout.html_dialog,
                        parentView,
                        false
                    )

                    val dialog = AlertDialog.Builder(requireContext()).create()
                    dialog.setView(view)

                    val textId = view.findViewById<TextView>(R.id.htmlText)
                    textId.movementMethod = LinkMovementMethod.getInstance()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textId.text = Html.fromHtml(
                            fav_modules_desc[position],
                            Html.FROM_HTML_MODE_LEGACY
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        textId.text = Html.fromHtml(fav_modules_desc[position])
                    }

                    dialog.setTitle(fav_modules_names[position])


                    dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        context.getString(R.string.close)
                    ) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }

                    dialog.setOnShowListener {
                        val dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        dialogButton.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.grayish
                            )
                        )

                    }

                    dialog.show()
                }

            }
        }

    }

    /**
     * Creates a new adapter over the modules lists on every read. Callers should keep one instance
     * so that the listeners they set are on the adapter they attach.
     */
    internal val moduleAdapter: ModuleAdapter
        get() = ModuleAdapter(
            R.layout.modulebrowser_list_item,
            modules_ids,
            modules_names,
            modules_desc,
            modules_visible,
            modules_min_sdk,
            requireContext(),
            activity as MainActivity
        )

    /**
     * Same as moduleAdapter but over the favorites lists, using the smaller item layout for the
     * horizontal row.
     */
    internal val favModuleAdapter: ModuleAdapter
        get() = ModuleAdapter(
            R.layout.modulebrowser_list_item_small,
            fav_modules_ids,
            fav_modules_names,
            fav_modules_desc,
            fav_modules_visible,
            fav_modules_min_sdk,
            requireContext(),
            activity as MainActivity
        )
}
