/*
 * Serves as the base for module screens. It dims a module's content and disables its controls when
 * ModuleManager reports the module off, runs a circular reveal for the on/off switch, and wires a
 * bottom-sheet menu for suggestions, issue reports and module info. initBottomSheet builds that
 * sheet, and afterwards the options menu and the bottom app bar open it. While the sheet is open,
 * the snackbar and module_fab are hidden and later restored, with firstSlide deciding when their
 * visibility is recorded. Inset helpers record a view's starting padding once and add system
 * insets to it on each inset pass.
 */
package host.stjin.cometin

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.splitcompat.SplitCompat

import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log

/**
 * A null module_id turns off module behaviour: setMainUIElements only shows a toast, no options
 * menu is inflated and initBottomSheet does nothing.
 */
abstract class BaseSplitFragment(
    private var module_id: String? = null,
) : Fragment() {


    /**
     * Set only in setBottomSheet. showBottomSheet and hideBottomSheet dereference it with !!, so
     * they need initBottomSheet to have built the sheet first.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Used as the inset target in setDefaultInsets and as the layout parent when inflating the
     * info dialog. While it is null, setDefaultInsets does nothing.
     */
    @get:JvmName("parentView") @set:JvmName("parentView")
    var parentView: CoordinatorLayout? = null
    @get:JvmName("returnsFromPermissionScreen") @set:JvmName("returnsFromPermissionScreen")
    var returnsFromPermissionScreen: Boolean = false
    val MODULE_TO_BROWSE_TO = "module_to_browse_to"
    /**
     * setMainUIElements sets this back to true. The bottom-sheet callback then records snackbar
     * and fab visibility only on the first open state after that reset.
     */
    private var firstSlide = true
    /**
     * Dismissed when the bottom sheet opens and in onDetach. It is shown again when the sheet
     * closes if it was showing when its state was recorded.
     */
    @get:JvmName("snackbar") @set:JvmName("snackbar")
    var snackbar: Snackbar? = null
    /**
     * Shown or hidden by setMainUIElements according to the module status, and hidden while the
     * bottom sheet is open.
     */
    @set:JvmName("module_fab")
    var module_fab: ExtendedFloatingActionButton? = null
    private var isStatusToolBarInitialised = false
    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException; check
     * isModuleDisabledDialogInitialized first.
     */
    @get:JvmName("moduleDisabledDialog")
    protected lateinit var moduleDisabledDialog: AlertDialog

    /**
     * Snapshot of padding taken before any inset listener runs. Each inset pass adds insets to
     * these original values instead of to padding already grown by earlier passes. Example: bottom
     * padding 16 with a 48 inset gives 64 on every pass, not 64 and then 112.
     */
    data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * lateinit, so a subclass must assign it before anything reads it, or the read throws.
     */
    @get:JvmName("rootView") @set:JvmName("rootView")
    lateinit var rootView: View

    // Module screens call these members in their Java-style form, others as properties.
    fun getRootView(): View = rootView
    fun setRootView(view: View) { rootView = view }
    fun getParentView(): CoordinatorLayout? = parentView
    fun setParentView(view: CoordinatorLayout?) { parentView = view }
    fun setModule_fab(fab: ExtendedFloatingActionButton?) { module_fab = fab }
    fun getModuleDisabledDialog(): AlertDialog = moduleDisabledDialog
    fun getReturnsFromPermissionScreen(): Boolean = returnsFromPermissionScreen
    fun setReturnsFromPermissionScreen(value: Boolean) { returnsFromPermissionScreen = value }
    fun getSnackbar(): Snackbar? = snackbar
    fun setSnackbar(value: Snackbar?) { snackbar = value }
    fun isModuleDisabledDialogInitialized(): Boolean = isModuleDisabledDialogInitialized

    companion object BaseSplitFragment {
        /**
         * Shared by all instances through the companion. It starts as an empty string,
         * setChangelog overwrites it and onDestroy sets it to null, so readers must handle both
         * empty and null.
         */
        var moduleChangelog: String? = ""
    }


    override fun onDestroy() {
        super.onDestroy()
        BaseSplitFragment.moduleChangelog = null
    }


    @get:JvmName("moduleDisabledDialogInitialized")
    val isModuleDisabledDialogInitialized: Boolean
        get() = ::moduleDisabledDialog.isInitialized


    fun setChangelog(changelog: String) {
        BaseSplitFragment.moduleChangelog = changelog
    }

    /**
     * On every inset dispatch, the top padding becomes the view's original top padding plus the
     * system window top inset; the other sides keep their current values. Example: an original top
     * of 8 with a 24 px status bar gives 32.
     */
    fun shiftElementBelowNotch(view: View) {
        doOnApplyWindowInsets(view) { v, insets, padding ->
            v.setPadding(
                v.paddingLeft,
                padding.top + insets.systemWindowInsetTop,
                v.paddingRight,
                v.paddingBottom
            )
        }
    }

    /**
     * Set back the main UI for a module
     * @param context Context
     * @param module_content_root_NSV The main layout
     */
    fun setMainUIElements(context: Context, module_content_root_NSV: ViewGroup) {
        // The status lookup needs an id. Without one, only a toast appears, and the content keeps
        // its alpha and enabled state.
        if (module_id != null) {
            // Resetting here makes the next bottom-sheet opening record fresh snackbar and fab
            // visibility.
            firstSlide = true
            if (ModuleManager.getModuleStatus(context, module_id!!)) {
                // If a module is enabled
                module_content_root_NSV.alpha = 1f
                module_fab?.show()
                // Disabling walks every descendant so nested controls stop taking input; the alpha
                // change on its own would only dim them.
                disableEnableControls(true, module_content_root_NSV)
            } else {
                // If a module is disabled
                module_content_root_NSV.alpha = 0.5f
                module_fab?.hide()
                disableEnableControls(false, module_content_root_NSV)
            }
        } else {
            Toast.makeText(context, "Cannot initialise main UI for module $module_id", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Create a revealing circle animation, to reveal that a module has been enabled or disabled
     * @param context Context
     * @param backgroundView View that will be hidden or shown using a revealing circle animation
     * @param textToChange Text that will be set to on or off
     * @param enableStatus Should the module be shown or hidden?
     */
    fun revealingCircleAnimationOnView(
        context: Context,
        backgroundView: View,
        textToChange: TextView,
        enableStatus: Boolean
    ) {
        // This try covers only the post call itself. The posted block runs later on the UI thread,
        // where only the inner try around the animator applies.
        try {
            // Deferring with post lets the drawing rect be read after the view has had a chance to
            // be laid out, so its size is not read too early.
            backgroundView.post {
                if (enableStatus) {
                    // A growing reveal needs a visible view. When hiding, the view stays visible
                    // until the shrinking circle finishes.
                    backgroundView.visibility = View.VISIBLE
                }
                val rect = Rect()
                backgroundView.getDrawingRect(rect)
                val cx: Int = rect.centerX()
                val cy: Int = rect.centerY()
                // The larger side serves as the radius. Example: a 300×120 view gives cx 150, cy
                // 60 and maxRadius 300, which exceeds the roughly 162 px distance from centre to
                // corner, so the whole view is covered.
                val maxRadius = rect.width().coerceAtLeast(rect.height())
                // Enabling grows the circle from 0 to maxRadius; disabling shrinks it from
                // maxRadius to 0.
                val initialRadius = if (enableStatus) {
                    0
                } else {
                    maxRadius
                }
                val finalRadius = if (enableStatus) {
                    maxRadius
                } else {
                    0
                }
                try {
                    // create the animator for this view
                    val anim = ViewAnimationUtils.createCircularReveal(
                        backgroundView,
                        cx,
                        cy,
                        initialRadius.toFloat(),
                        finalRadius.toFloat()
                    )
                    anim.interpolator = AccelerateDecelerateInterpolator()
                    anim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(p0: Animator) {
                            // Only the hide path changes visibility at the end. Hiding earlier
                            // would cut off the shrinking animation.
                            if (!enableStatus) {
                                backgroundView.visibility = View.INVISIBLE
                            }
                        }

                        override fun onAnimationCancel(p0: Animator) {
                        }

                        override fun onAnimationRepeat(p0: Animator) {
                        }

                        override fun onAnimationStart(p0: Animator) {
                        }
                    })
                    // start the animation
                    anim.start()
                } catch (e: Exception) {
                    // An animator failure is only logged; the on/off text below is still updated.
                    Log.out(
                        context,
                        "BaseSplitFragment;revealingCircleAnimationOnView():",
                        "host.stjin.cometin",
                        e.toString(),
                        false
                    )
                }
                // The label text and colour change at once, not when the animation ends.
                if (enableStatus) {
                    // If the module is now on
                    textToChange.text = context.resources.getString(R.string.on)
                    textToChange.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.SubCardPrimaryTextOrDrawableColor
                        )
                    )
                } else {
                    // if the module is now off
                    textToChange.text = context.resources.getString(R.string.off)
                    textToChange.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Depth-first walk. The group passed in keeps its own enabled state; only its children and
     * their descendants change.
     */
    private fun disableEnableControls(enable: Boolean, vg: ViewGroup) {
        for (i in 0 until vg.childCount) {
            val child = vg.getChildAt(i)
            child.isEnabled = enable
            if (child is ViewGroup) {
                disableEnableControls(enable, child)
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Installs SplitCompat on the attached context so code and resources from installed split
        // modules can be used by this fragment.
        SplitCompat.install(context)
    }


    /**
     * Builds a dialog that a touch outside cannot close. Disable stops the module's boot receiver
     * through BootHelper, and Keep enabled only dismisses. The builder uses requireContext(),
     * which throws if the fragment is not attached.
     */
    fun moduleCouldBeDisabled(context: Context, module_id: String) {
        val moduleDisabledDialog = AlertDialog.Builder(requireContext()).create()
        moduleDisabledDialog.setCanceledOnTouchOutside(false)
        moduleDisabledDialog.setTitle(context.getString(R.string.module_could_be_disabled))
        moduleDisabledDialog.setMessage(
            context.getString(
                R.string.module_could_be_disabled_desc,
                ModuleManager.getModuleName(context, module_id)
            )
        )
        moduleDisabledDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.disable)) { _, _ ->
            BootHelper(context).stopBootReceiver(
                module_id
            )
        }
        moduleDisabledDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.keep_enabled)) { dialog, _ -> dialog.dismiss() }
        // Button colours are applied in the show listener because getButton returns null until the
        // dialog has been shown.
        moduleDisabledDialog.setOnShowListener {
            moduleDisabledDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            moduleDisabledDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))

        }
        moduleDisabledDialog.show()
    }


    /**
     * Gives parentView its original bottom padding plus the system window bottom inset on each
     * inset dispatch.
     */
    fun setDefaultInsets() {
        parentView?.let {
            doOnApplyWindowInsets(it) { v, insets, padding ->
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, padding.bottom + insets.systemWindowInsetBottom)
            }
        }
    }


    /**
     * Padding is recorded once, at registration. The listener hands the insets back unchanged, and
     * setting it replaces any earlier inset listener on the same view, so only the last
     * registration per view takes effect.
     */
    fun doOnApplyWindowInsets(view: View, f: (View, WindowInsets, InitialPadding) -> Unit) {
        val initialPadding = view.recordInitialPaddingForView()
        view.setOnApplyWindowInsetsListener { v, insets ->
            f(v, insets, initialPadding)
            insets
        }
    }


    private fun View.recordInitialPaddingForView() =
        InitialPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)


    /**
     * Expects the ids bottom_sheet, bottom_sheet_ll, bottom_sheet_name and the option rows in
     * root. BottomSheetBehavior.from throws if bottom_sheet is not a direct child of a
     * CoordinatorLayout with a bottom-sheet behaviour.
     */
    private fun setBottomSheet(context: Context, root: View) {
        val module_card_bottom_sheet = root.findViewById<RelativeLayout>(R.id.bottom_sheet)
        bottomSheetBehavior = BottomSheetBehavior.from(module_card_bottom_sheet)

        val module_card_bottom_sheet_ll: LinearLayout = root.findViewById<LinearLayout>(R.id.bottom_sheet_ll)
        // The sheet's content gets the bottom system inset added so its last row stays above the
        // navigation bar.
        doOnApplyWindowInsets(module_card_bottom_sheet_ll) { v, insets, padding ->
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                padding.bottom + insets.systemWindowInsetBottom
            )
        }

        // A peek height of 0 together with the collapsed state keeps the sheet fully out of view
        // until it is expanded.
        bottomSheetBehavior!!.peekHeight = 0
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        // module_id!! holds here because initBottomSheet, the only caller, has already checked it
        // for null.
        root.findViewById<TextView>(R.id.bottom_sheet_name).text = context.resources.getString(R.string.s_module_options, ModuleManager.getModuleName(context, module_id!!))
        // The suggestion row opens an email chooser through ACTION_SENDTO with a mailto URI, so
        // only email apps are offered. The subject and body carry the module name.
        root.findViewById<LinearLayout>(R.id.bottom_sheet_suggestion).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "helpdesk@support.example", null))
            intent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.module_suggestion_subject, ModuleManager.getModuleName(context, module_id!!)))
            intent.putExtra(Intent.EXTRA_TEXT, context.resources.getString(R.string.module_suggestion, ModuleManager.getModuleName(context, module_id!!), context.resources.getString(R.string.module_suggestion_text)))
            startActivity(Intent.createChooser(intent, context.resources.getString(R.string.send_suggestion_by_email)))
            hideBottomSheet()
        }
        root.findViewById<LinearLayout>(R.id.bottom_sheet_report).setOnClickListener {

            reportIssueIntent(context, module_id!!)
            hideBottomSheet()
        }
        root.findViewById<LinearLayout>(R.id.bottom_sheet_info).setOnClickListener {
            showModuleInformation(context, module_id!!)
            hideBottomSheet()
        }

        // Tapping the dimmed background behind the sheet collapses it.
        root.findViewById<ImageView>(R.id.bottom_sheet_background).setOnClickListener {
            hideBottomSheet()
        }
        // Each call adds another callback, so running initBottomSheet twice registers the
        // hide/restore logic twice.
        initiateBottomAppBarBehaviour()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The settings menu appears only for screens tied to a module.
        if (module_id != null) {
            inflater.inflate(R.menu.fragment_bottom_menu_nav, menu)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Requires initBottomSheet to have run; otherwise showBottomSheet hits a null behaviour.
        // The item is still passed on to super, whose result is returned.
        if (item.itemId == R.id.fragment_app_bar_settings) {
            showBottomSheet()
        }
        return super.onOptionsItemSelected(item)
    }


    private fun initiateBottomAppBarBehaviour() {
        //Store if the snackbar is / module_fab is being shown, this way after swiping back or forth, these can be reestablished
        var isSnackbarShown: Boolean? = snackbar?.isShown
        var ismodule_fabShown: Boolean? = module_fab?.isShown
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Collapsed or hidden counts as closed; dragging, settling, expanded and
                // half-expanded all count as open.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {


                    // Comparing to true treats null, meaning no snackbar existed, as not shown.
                    if (isSnackbarShown == true) {
                        snackbar?.show()
                    }

                    if (ismodule_fabShown == true) {
                        module_fab?.show()
                    }

                } else {
                    //Only store these on the first slide
                    if (firstSlide) {
                        isSnackbarShown = snackbar?.isShown
                        ismodule_fabShown = module_fab?.isShown
                        firstSlide = false
                    }

                    snackbar?.dismiss()
                    module_fab?.hide()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }


    /**
     * Report an issue using the email client
     * @param context Context
     * @param module_id Target module for the issue
     */
    fun reportIssueIntent(context: Context, module_id: String) {
        // Opens an email chooser for an issue report. The body joins the report text with
        // Log.getSystemInfo output.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "helpdesk@support.example", null))
        // If the name lookup throws, the raw module_id is used in the subject instead.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.report_module_issue_subject, try {ModuleManager.getModuleName(context, module_id)} catch (e: Exception) { module_id }))
        intent.putExtra(
            Intent.EXTRA_TEXT,
            context.resources.getString(
                R.string.error_text,
                context.resources.getString(R.string.report_module_issue_text),
                Log.getSystemInfo(context)
            )
        )
        startActivity(Intent.createChooser(intent, context.resources.getString(R.string.send_report_by_email)))
    }


    private fun showModuleInformation(context: Context, module_id: String) {
        // parentView supplies layout params only; attachToRoot is false, and parentView may be
        // null.
        val infoDialogView: View = LayoutInflater.from(context).inflate(R.layout.html_dialog, parentView, false)
        val moduleInfoDialog = AlertDialog.Builder(requireContext()).create()
        moduleInfoDialog.setView(infoDialogView)

        val changelogTextView = infoDialogView.findViewById<TextView>(R.id.htmlText)
        // LinkMovementMethod makes the links in the rendered HTML clickable.
        changelogTextView.movementMethod = LinkMovementMethod.getInstance()
        // From API 24 the flags overload is used, where 0 is the legacy mode; older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            changelogTextView.text = Html.fromHtml(ModuleManager.getModuleInfo(context, module_id),0)
        } else {
            changelogTextView.text = Html.fromHtml(ModuleManager.getModuleInfo(context, module_id))
        }


        moduleInfoDialog.setTitle(ModuleManager.getModuleName(context, module_id))
        moduleInfoDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
        moduleInfoDialog.setOnShowListener {
            moduleInfoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        moduleInfoDialog.show()
    }

    /**
     * Shows the announcement banner with its title. The read button appears only when the
     * description has non-whitespace text.
     */
    fun addAnnouncement(context: Context, root: View, title: String, description: String? = null) {
        val module_card_announcement_ll: LinearLayout = root.findViewById(R.id.module_card_announcement_ll)
        module_card_announcement_ll.visibility = View.VISIBLE

        val module_card_announcement_tv: TextView = root.findViewById(R.id.module_card_announcement_tv)
        module_card_announcement_tv.text = title

        root.findViewById<ImageView>(R.id.module_card_announcement_dismiss_button).setOnClickListener {
            dismissAnnouncement(root)
        }

        if (!description.isNullOrBlank()) {
            val module_card_announcement_read_button: ImageView = root.findViewById(R.id.module_card_announcement_read_button)
            module_card_announcement_read_button.visibility = View.VISIBLE
            root.findViewById<ImageView>(R.id.module_card_announcement_read_button).setOnClickListener {
                val viewChangelog = AlertDialog.Builder(context).create()
                viewChangelog.setTitle(title)
                viewChangelog.setMessage(description)
                // Close only closes the dialog, while Dismiss also slides the banner away.
                viewChangelog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.close)) { _, _ -> viewChangelog.dismiss() }
                viewChangelog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dismiss)) { _, _
                    -> dismissAnnouncement(root)
                }
                viewChangelog.setOnShowListener {
                    viewChangelog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    viewChangelog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
                }
                viewChangelog.show()
            }
        } else {
            // A null or blank description hides the read button and clears its listener, so a
            // listener from an earlier call does not remain.
            val module_card_announcement_read_button: ImageView = root.findViewById(R.id.module_card_announcement_read_button)
            module_card_announcement_read_button.visibility = View.GONE
            root.findViewById<ImageView>(R.id.module_card_announcement_read_button).setOnClickListener(null)
        }

    }

    /**
     * Slides the banner from its current translationX to its own width over 200 ms, for example
     * from 0 to 360 px, then sets it GONE when the animation ends.
     */
    fun dismissAnnouncement(root: View) {
        val module_card_announcement_ll: LinearLayout = root.findViewById(R.id.module_card_announcement_ll)
        val slide: Animator = ObjectAnimator.ofFloat(
            module_card_announcement_ll,
            "translationX",
            root.findViewById<LinearLayout>(R.id.module_card_announcement_ll).width.toFloat()
        )

        slide.duration = 200
        slide.start()
        slide.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                val module_card_announcement_ll: LinearLayout = root.findViewById(R.id.module_card_announcement_ll)
                module_card_announcement_ll.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }


    /**
     * Dismisses any snackbar so it is not left on screen after the fragment goes away.
     */
    override fun onDetach() {
        super.onDetach()
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        isStatusToolBarInitialised = false
    }


    override fun onDestroyView() {
        super.onDestroyView()
        onDetach()
    }

    private fun showBottomSheet() {
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun hideBottomSheet() {
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Must be called in your module to use the default module bottomsheet.
     */
    fun initBottomSheet(context: Context, root: View, bottomAppBar: LinearLayout, module_BottomAppBar_ModuleInfo: TextView, version: String) {
        // Sets the bottom app bar text from the module name and version, builds the sheet, and
        // makes a tap on the bar expand it. With a null module_id none of this is wired.
        if (module_id != null) {
            module_BottomAppBar_ModuleInfo.text = context.resources.getString(R.string.module_version, ModuleManager.getModuleName(context, module_id!!), version)
            setBottomSheet(context, root)
            bottomAppBar.setOnClickListener { showBottomSheet() }
        }
    }
}
