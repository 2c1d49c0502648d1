/*
 * Builds the home screen: it fills cards with module counts, loads a news feed into a horizontal
 * paging list, checks for a flexible in-app update and runs a one-time guided tour. onCreateView
 * drives everything in a fixed order, storing the root view, creating the update manager and
 * opening the module preferences before the steps that read them. Module counts are redrawn
 * whenever the module preferences change while the fragment is resumed. Update progress is
 * followed through an install-state listener that is registered when a download starts and removed
 * on a fresh check or when the view is destroyed.
 */
package host.stjin.cometin.ui.home

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.transition.MaterialFadeThrough
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.prof.rssparser.Channel
import com.prof.rssparser.Parser

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.settings.IntroductionManager
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.utils.log.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HomeFragment : BaseSplitFragment() {
    private lateinit var introductionManager: IntroductionManager

    /**
     * Null until setPrefs runs from onCreateView; the ?. calls in onPause and onResume do nothing
     * if it was never set.
     */
    private var modulePrefs: SharedPreferences? = null
    /**
     * Created anew in every onCreateView; the update check, the download flow, the install
     * listener and completeUpdate all go through this one instance.
     */
    var appUpdateManager: AppUpdateManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same fade-through transition is used for entering and leaving, so navigating to and
        // from home looks symmetric.
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        // Stored first because prefListener and the install listener run later without a root
        // parameter and redraw through rootView.
        rootView = root
        // Must be created before isUpdateAvailable below, which does nothing while this is null.
        appUpdateManager = AppUpdateManagerFactory.create(requireContext())
        // Opened here so that onResume, which runs after onCreateView, has preferences to register
        // prefListener on.
        setPrefs(requireContext())

        setCards(requireContext(), root)
        setButtonListener(root)
        isUpdateAvailable(requireContext(), root)
        checkIfShouldPlayShowcase(requireContext(), root)
        loadNews(requireContext(), root)
        return root
    }

    private fun loadNews(context: Context, root: View) {
        // Runs on the main dispatcher, so the RecyclerView is configured directly once the feed
        // returns; any exception from fetching or parsing falls to the catch below.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val parser = Parser()
                val channel: Channel = parser.getChannel("https://news.example/category/app-news/feed/")


                val articles = channel.articles
                // List size equals to amount of article

                val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
                    context, RecyclerView.HORIZONTAL, false
                )

                root.findViewById<RecyclerView>(R.id.frag_home_card_news_recylerview).layoutManager = layoutManager
                val snapHelper = PagerSnapHelper()

                // attachToRecyclerView throws IllegalStateException when the list already has an
                // OnFlingListener, so the snap helper is attached only if none is set; once
                // attached, a fling moves exactly one article.
                if (root.findViewById<RecyclerView>(R.id.frag_home_card_news_recylerview).onFlingListener == null)
                    snapHelper.attachToRecyclerView(root.findViewById(R.id.frag_home_card_news_recylerview))
                // The last argument is true only for a one-article feed: 1 article gives true, 3
                // articles give false.
                val adapter = CometinNewsAdapter(context, articles, articles.size == 1)
                adapter.setOnArticleReadButtonClickListener(object : CometinNewsAdapter.ClickListener {
                    override fun onClick(pos: Int, aView: View) {
                        // pos indexes the same articles list the adapter was built from, so the
                        // opened link belongs to the clicked card.
                        val link = articles[pos].link
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(link)
                        startActivity(i)
                    }
                })
                root.findViewById<RecyclerView>(R.id.frag_home_card_news_recylerview).adapter = adapter
                // With two or more articles, 20 px of side padding plus clipToPadding false lets
                // the neighbouring cards show inside the padding; a single article keeps the
                // layout's own padding.
                if (articles.size > 1) {
                    root.findViewById<RecyclerView>(R.id.frag_home_card_news_recylerview).clipToPadding = false
                    root.findViewById<RecyclerView>(R.id.frag_home_card_news_recylerview).setPadding(20, 0, 20, 0)
                }
            } catch (e: Exception) {
                // Failures are only logged; the news list then keeps whatever adapter and layout
                // it had before the error.
                Log.out(context, "HomeFragment;loadNews", "host.stjin.cometin", e.toString())
            }
        }

    }

    private fun setPrefs(context: Context) {
        modulePrefs = context.getSharedPreferences(context.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so module counts are only redrawn while the
        // fragment is in the foreground.
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onResume() {
        super.onResume()
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onDestroyView() {
        // Removes the install listener that downloadUpdate may have registered, so it cannot call
        // requireContext on a fragment whose view is gone.
        appUpdateManager?.unregisterListener(listener)
        super.onDestroyView()
    }

    /**
     * Ignores which key changed: any edit to the module preferences reruns setCards in full, which
     * can show the too-many-modules dialog again.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        /**
         * Update the modules installed and active count
         */
        setCards(requireContext(), rootView)
    }

    /**
     * Asks the update manager for update info asynchronously and routes the answer: a downloaded
     * flexible update goes to the install snackbar, an available flexible one is offered, and
     * anything else reaches updateCheckResult with showResult false.
     */
    private fun isUpdateAvailable(context: Context, root: View) {

        if (appUpdateManager != null) {
            val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
            if (appUpdateInfoTask != null) {
                appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        // A flexible update that already finished downloading, for example in an
                        // earlier session, goes straight to the install prompt instead of being
                        // offered again.
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            updateReadyToInstall(context)
                        } else {
                            updateCheckResult(context, appUpdateInfo, true, root)
                        }
                    } else {
                        // Covers no update, or an update that cannot be done as flexible; passing
                        // false makes updateCheckResult clear the listener and show nothing.
                        updateCheckResult(context, appUpdateInfo, false, root)
                    }
                }
            }
        }
    }

    /**
     * Shows an indefinite snackbar on the activity's content view, so it stays until the user acts
     * or another snackbar replaces it.
     */
    private fun updateReadyToInstall(context: Context) {
        val activity: MainActivity = activity as MainActivity
        val snackbar1: Snackbar =
            Snackbar.make(
                activity!!.findViewById(android.R.id.content),
                context.resources.getString(R.string.update_ready_to_install),
                Snackbar.LENGTH_INDEFINITE
            )
        snackbar1.setAction(context.getString(R.string.install)) {
            // completeUpdate installs the flexible update that has finished downloading.
            appUpdateManager?.completeUpdate()
        }
        snackbar1.show()
    }

    /**
     * Follows a running flexible download: DOWNLOADED brings up the install snackbar, CANCELED
     * starts a new check so the update can be offered again; other states are ignored.
     */
    private val listener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(installState: InstallState) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                updateReadyToInstall(requireContext())
            } else if (installState.installStatus() == InstallStatus.CANCELED) {
                // If the update is still available, the new check ends in updateCheckResult, which
                // removes this listener and shows the offer snackbar again.
                isUpdateAvailable(requireContext(), rootView)
            }
        }
    }

    /**
     * Launches the flexible update flow on the hosting activity with request code 1, then watches
     * progress through listener and shows a downloading snackbar that stays until replaced.
     */
    private fun downloadUpdate(context: Context, appUpdateInfo: AppUpdateInfo?, appUpdateManager: AppUpdateManager?) {
        if (appUpdateManager != null) {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo!!, AppUpdateType.FLEXIBLE, activity as MainActivity, 1)
        }
        // Registered after the flow starts; it is removed again by updateCheckResult or
        // onDestroyView.
        appUpdateManager?.registerListener(listener)
        val activity: MainActivity = activity as MainActivity
        val snackbar1: Snackbar = Snackbar.make(
            activity.findViewById(android.R.id.content),
            context.resources.getString(R.string.update_downloading),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar1.show()
    }


    /**
     * Every call first drops the install listener; only when showResult is true does it show an
     * update snackbar whose action opens a confirm dialog.
     */
    private fun updateCheckResult(context: Context, appupdateinfo: AppUpdateInfo, showResult: Boolean, root: View) {
        appUpdateManager?.unregisterListener(listener)

        if (showResult) {
            val snackbar1: Snackbar = Snackbar.make(
                root,
                context.getString(R.string.update_available),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar1.setAction(context.getString(R.string.install)) {
                val dialog = AlertDialog.Builder(context).create()
                dialog.setTitle(context.getString(R.string.update_available))
                dialog.setMessage(context.getString(R.string.update_available_desc))
                // Install starts downloadUpdate with the info from this check, which registers the
                // listener again.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.install)) { di, _ ->
                    downloadUpdate(context, appupdateinfo, appUpdateManager)
                    snackbar?.dismiss()
                }
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.install_later)) { di, _ ->
                    di.dismiss()
                    snackbar?.dismiss()
                }

                // Button colours are set in the show listener because the dialog's buttons do not
                // exist until it is shown.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(context, R.color.grayish))
                }
                dialog.show()
            }
            snackbar1.show()
        }
    }

    /**
     * Writes the installed count against ModuleManager.getAvailableModules and the active count
     * into the cards, then checks the active count against the purchase limit.
     */
    private fun setCards(context: Context, root: View) {

        val moduleManager = ModuleManager(context, activity as MainActivity)

        //Show the amount of installed modules
        root.findViewById<TextView>(R.id.frag_home_card_installed_modules_num).text = context.resources
            .getString(R.string.__modules_installed_of__, moduleManager.getInstalledModules().size, ModuleManager.getAvailableModules(context))
        root.findViewById<TextView>(R.id.frag_home_active_modules).text = context.resources.getString(R.string.home_active_modules, moduleManager.countActiveModules())

        // Without the purchase that allows more than 5 modules, 6 active modules turn the text red
        // and open the dialog, while exactly 5 change nothing.
        if (!BillingHelper(context).canUseMoreThan5Modules() && moduleManager.countActiveModules() > 5) {
            root.findViewById<TextView>(R.id.frag_home_active_modules).setTextColor(ContextCompat.getColor(context, R.color.md_red_800))
            root.findViewById<TextView>(R.id.frag_home_active_modules).setOnClickListener {
                tooMuchModulesActive(context)
            }
            // Shown at once as well as on tap, so the warning appears on every redraw while the
            // limit is exceeded, including each preference change.
            tooMuchModulesActive(context)
        }

    }


    /**
     * Offers three ways out of the module limit: open the store, email a report, or ignore.
     */
    private fun tooMuchModulesActive(context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(context.getString(R.string.too_many_active_modules))
        dialog.setMessage(context.getString(R.string.too_much_active_modules_desc))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.title_store)) { di, _ ->
            (activity as MainActivity).navigateTo(R.id.nav_general_store)
        }
        // Builds a mailto intent with a fixed subject and a body that carries Log.getSystemInfo,
        // then lets the user pick the mail app through a chooser.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.report)) { di, _ ->
            val blankEmailIntent = Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "helpdesk@support.example", null)
            )
            blankEmailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_modules_exceeding_mail_subject))
            blankEmailIntent.putExtra(
                Intent.EXTRA_TEXT,
                context.resources.getString(R.string.report_modules_exceeding_mail_subject_text, Log.getSystemInfo(context))
            )
            startActivity(Intent.createChooser(blankEmailIntent, context.resources.getString(R.string.send_bug_by_email)))
        }
        // Ignore only dismisses; the warning comes back on the next setCards run.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.ignore)) { di, _ ->
            di.dismiss()
        }

        // Only the store and report buttons get custom colours; the neutral button keeps the
        // default.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        dialog.show()
    }


    /**
     * Both cards hand navigation to MainActivity.navigateTo with a destination id.
     */
    private fun setButtonListener(root: View) {
        root.findViewById<MaterialCardView>(R.id.frag_home_card_installed_modules_sub).setOnClickListener {
            (activity as MainActivity).navigateTo(R.id.nav_modules_manage)
        }
        root.findViewById<MaterialCardView>(R.id.frag_home_card_module_browser).setOnClickListener {
            (activity as MainActivity).navigateTo(R.id.nav_modules_browser)
        }
    }

    /**
     * Plays the tour only while the home showcase flag is unset.
     */
    private fun checkIfShouldPlayShowcase(context: Context, root: View) {
        introductionManager = IntroductionManager(context)

        if (!introductionManager.getSettingsBool("showcase_shown_home_v2")) {
            setUpListeners(context, root)
        }
    }

    /**
     * Counts taps on the dimmed background during the first bubble; it lives on this fragment
     * instance and is never reset.
     */
    private var backgroundDimTouches = 0

    private fun setUpListeners(context: Context, root: View) {
        // The flag is saved before the sequence is shown, so the tour is not replayed even if it
        // is left unfinished.
        introductionManager.putSettingsBool("showcase_shown_home_v2", true)
        getSequence(context, root).show()
    }

    /**
     * Points at the installed-modules card, using the accent colour for the bubble.
     */
    private fun card1ShowCase(context: Context, root: View): BubbleShowCaseBuilder {
        return BubbleShowCaseBuilder(activity as MainActivity)
            .title(context.resources.getString(R.string.showcase_text_title_1))
            .description(context.resources.getString(R.string.showcase_text_desc_1))
            .backgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            .targetView(root.findViewById<MaterialCardView>(R.id.frag_home_card_installed_modules))
    }

    /**
     * Points at the active-modules text; only this bubble listens for taps, and only background
     * taps do anything.
     */
    private fun card2ShowCase(context: Context, root: View): BubbleShowCaseBuilder {
        return BubbleShowCaseBuilder(activity as MainActivity)
            .title(context.resources.getString(R.string.showcase_text_title_2))
            .description(context.resources.getString(R.string.showcase_text_desc_2))
            .backgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            .targetView(root.findViewById<TextView>(R.id.frag_home_active_modules))
            .listener(object : BubbleShowCaseListener {
                override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
                }

                override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
                }

                override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
                }

                override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
                    // The first 5 background taps raise the counter from 0 to 5; the sixth and any
                    // later tap open the skip dialog, since the counter stays at 5.
                    if (backgroundDimTouches > 4) {
                        skipAllShowcasesConfirmationDialog(context, bubbleShowCase)
                    } else {
                        backgroundDimTouches++
                    }

                }
            })
    }

    /**
     * Confirming skip records the skip-all choice in IntroductionManager and ends the current
     * sequence; declining leaves the tour running.
     */
    private fun skipAllShowcasesConfirmationDialog(context: Context, bubbleShowCaseView: BubbleShowCase) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(context.getString(R.string.skip_all_introductions))
        dialog.setMessage(context.getString(R.string.skip_all_introductions_desc))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.skip)) { di, _ ->
            val introManager = IntroductionManager(context)
            introManager.setSkipAllIntroductions()
            bubbleShowCaseView.finishSequence()
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dontskip)) { di, _ ->
            di.dismiss()
        }

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }

        dialog.show()
    }

    /**
     * Points at the module browser card.
     */
    private fun card3ShowCase(context: Context, root: View): BubbleShowCaseBuilder {
        return BubbleShowCaseBuilder(activity as MainActivity)
            .title(context.resources.getString(R.string.showcase_text_title_3))
            .description(context.resources.getString(R.string.showcase_text_desc_4))
            .backgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            .targetView(root.findViewById<MaterialCardView>(R.id.frag_home_card_module_browser))
    }

    /**
     * Bubbles run in list order: the active-modules text first, then the installed-modules card,
     * then the module browser card.
     */
    private fun getSequence(context: Context, root: View): BubbleShowCaseSequence {
        return BubbleShowCaseSequence().addShowCases(
            listOf(
                card2ShowCase(context, root),
                card1ShowCase(context, root),
                card3ShowCase(context, root),
            )
        )
    }

}
