/*
 * Shows the cloud-link screen: whether this device is linked, its link details, which enabled
 * modules use the cloud, and one button that either links or unlinks. loadPrefs is the single
 * routine that redraws this state: it clears the info cards, then fills them from
 * CometinCloudPreferenceHelper when the device counts as linked, or turns the button into a link
 * button otherwise. validateCometinCloudLink asks NetworkHelper for the link info and calls
 * loadPrefs from its callback. It runs on every resume and on every module-preference change while
 * the fragment is resumed. Linking passes a billing check, a privacy dialog and
 * SetupCometinCloudActivity; unlinking clears the link through the helper and redraws at once.
 */
package host.stjin.cometin.ui.cometin_cloud

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.transition.MaterialFadeThrough

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.cometin_cloud.NetworkHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.utils.NetworkTools
import host.stjin.expandablecardview.ExpandableCardView

class CometinCloudFragment : BaseSplitFragment() {
    /**
     * Callback that NetworkHelper.getCometinCloudLinkInfo receives; validateCometinCloudLink
     * implements it and redraws the screen whichever boolean it gets.
     */
    interface VolleyCallback {
        fun onSuccess(success: Boolean)
    }

    /**
     * Stays null until setPrefs runs, which happens only when the network was available in
     * onCreateView; while it is null, onResume and onPause skip registering the listener.
     */
    private var modulePrefs: SharedPreferences? = null

    /**
     * Ignores which key changed: any write to the module preferences file triggers a full
     * validation and redraw. It is registered only between onResume and onPause, so requireContext
     * and rootView are available whenever it fires.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, _: String? ->
            val context = requireContext()
            validateCometinCloudLink(context, rootView)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_cometincloud, container, false)
        val layout = root.findViewById<LinearLayout>(R.id.frag_cometincloud_LL)
        shiftElementBelowNotch(layout)

        // Set root View
        rootView = root
        // Set desc Click listener
        val context = requireContext()
        setDescOnClickListener(context, root)
        // Without a network the cards are not filled here, but onResume still calls
        // validateCometinCloudLink, and its callback runs loadPrefs in either outcome.
        if (NetworkTools.isNetworkAvailable(context)) {
            // Load prefs
            setPrefs(context)
            loadPrefs(context, root)
        } else {
            (activity as MainActivity).showSnackbar(
                requireContext().resources.getString(R.string.no_internet_connection),
                Snackbar.LENGTH_LONG
            )
        }
        return root
    }

    private fun setDescOnClickListener(context: Context, root: View) {
        val descText = root.findViewById<TextView>(R.id.cometin_cloud_desc_text)
        descText.setOnClickListener { showWhatIsCometinCloudInfo(context) }
    }

    private fun setPrefs(context: Context) {
        modulePrefs = context.getSharedPreferences(
            context.getString(R.string.PREF_modules),
            Context.MODE_PRIVATE
        )
    }

    override fun onPause() {
        super.onPause()
        // Stop listening for preference changes
        if (modulePrefs != null) {
            // Paired with the registration in onResume, so the listener is live only while the
            // fragment is in the resumed state and is never registered twice.
            modulePrefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)
        }
    }


    override fun onResume() {
        super.onResume()
        val context = requireContext()
        // Runs on every resume, so returning from SetupCometinCloudActivity or the browser checks
        // the link again and redraws the cards.
        validateCometinCloudLink(context, rootView)
        // Listen for preference changes
        if (modulePrefs != null) {
            modulePrefs!!.registerOnSharedPreferenceChangeListener(prefListener)
        }
    }

    private fun loadPrefs(context: Context, root: View) {
        // Clearing first is what hides the info cards and empties their text when a redraw goes
        // from linked to unlinked; without it the old host and module text would stay on screen.
        clearPrefs(root)
        if (isLinkedToCometinCloud(context)) {
            // Show information
            loadLinkInformation(context, root)
            // Set link button to unlink
            root.findViewById<TextView>(R.id.module_card_link_device_button_text).text =
                context.getString(R.string.unlink)
            // The same button is restyled in both branches: red with an unlink action when linked,
            // primary colour with a link action otherwise.
            root.findViewById<TextView>(R.id.module_card_link_device_button_text)
                .setTextAppearance(R.style.v3RedSubCardPrimaryButton)
            root.findViewById<View>(R.id.module_card_link_device_button_background_color)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.subCardRedButtonColor
                    )
                )
            root.findViewById<View>(R.id.module_card_link_device_button)
                .setOnClickListener { unlinkDialog(context, root) }
        } else {
            // When unlinked, the link card is expanded after a 200 ms delay rather than
            // immediately.
            Handler().postDelayed({
                root.findViewById<ExpandableCardView>(R.id.module_cometincloud_link_device_card)
                    .expand()
            }, 200)

            // Set link button to link
            root.findViewById<TextView>(R.id.module_card_link_device_button_text).text =
                context.getString(R.string.link)
            root.findViewById<View>(R.id.module_card_link_device_button_background_color)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.SubCardPrimaryButtonColor
                    )
                )
            root.findViewById<View>(R.id.module_card_link_device_button)
                .setOnClickListener {
                    // Devices with access go to the privacy dialog, whose accept button starts
                    // setup; devices without access get a dialog that offers to open the store
                    // page.
                    if (BillingHelper(context).hasAccessToCometinCloud()) {
                        openPrivacyPolicyDialog(context)
                    } else {
                        noAccessToCometinCloudDialog(context)
                    }
                }
        }
    }

    private fun noAccessToCometinCloudDialog(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(context.getString(R.string.almost_there))
        alertDialog.setMessage(context.getString(R.string.no_access_cometin_cloud_dialog))
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(R.string.more_info)
        ) { _: DialogInterface?, _: Int -> (activity as MainActivity).navigateTo(R.id.nav_general_store) }
        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(R.string.understood)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        // Button colours are set in the show listener because AlertDialog creates its buttons only
        // when the dialog is shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        alertDialog.show()
    }

    private fun openPrivacyPolicyDialog(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setMessage(context.getString(R.string.cometin_privacy_dialog_desc))
        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(R.string.decline)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        // The neutral button opens the privacy policy in a browser through ACTION_VIEW; only the
        // positive button leads on to linking.
        alertDialog.setButton(
            DialogInterface.BUTTON_NEUTRAL,
            context.getString(R.string.policies)
        ) { _: DialogInterface?, _: Int ->
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacypolicy/privacy_policy.html"))
            startActivity(browserIntent)
        }
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(R.string.accept)
        ) { _: DialogInterface?, _: Int -> openLinkSetup(context) }
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        alertDialog.show()
    }

    private fun openLinkSetup(context: Context) {
        val setupCometinCloudActivity =
            Intent(context, SetupCometinCloudActivity::class.java)
        startActivity(setupCometinCloudActivity)
    }

    private fun unlinkDialog(context: Context, root: View) {
        val preferenceHelper = CometinCloudPreferenceHelper(context)
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(context.getString(R.string.unlink))
        alertDialog.setMessage(context.getString(R.string.unlink_confirmation))
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(R.string.unlink)
        ) { _: DialogInterface?, _: Int ->
            preferenceHelper.unlinkDevice()
            // Both helper calls run before loadPrefs so that the redraw reads the state they leave
            // and shows the link button.
            preferenceHelper.disableAllCometinCloudModules()
            loadPrefs(context, root)
            (activity as MainActivity).showSnackbar(
                context.getString(R.string.unlink_successful),
                Snackbar.LENGTH_LONG
            )
        }
        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(R.string.cancel)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        alertDialog.show()
    }

    private fun clearPrefs(root: View) {
        // Hides both info cards and empties their text; loadLinkInformation undoes exactly these
        // four changes.
        root.findViewById<ExpandableCardView>(R.id.module_cometincloud_link_device_info).visibility =
            View.GONE
        root.findViewById<ExpandableCardView>(R.id.module_cometincloud_modules_using_card).visibility =
            View.GONE
        root.findViewById<TextView>(R.id.module_card_link_deviceText_info).text = ""
        root.findViewById<TextView>(R.id.module_card_link_module_usingText).text = ""
    }

    private fun loadLinkInformation(context: Context, root: View) {
        val preferenceHelper = CometinCloudPreferenceHelper(context)
        root.findViewById<ExpandableCardView>(R.id.module_cometincloud_link_device_info).visibility =
            View.VISIBLE
        root.findViewById<ExpandableCardView>(R.id.module_cometincloud_modules_using_card).visibility =
            View.VISIBLE
        // Arguments are passed in the order host name, link date-time, UUID, which must match the
        // placeholders in the format string.
        root.findViewById<TextView>(R.id.module_card_link_deviceText_info).text =
            context.getString(
                R.string.cometin_cloud_linked_info_text,
                preferenceHelper.getHostName(),
                preferenceHelper.getLinkDateTime(),
                preferenceHelper.getUUID()
            )
        // Filled by getActiveModulesUsingCometinCloud, which falls back to a fixed message when no
        // module qualifies.
        root.findViewById<TextView>(R.id.module_card_link_module_usingText).text =
            getActiveModulesUsingCometinCloud(context)
    }

    /**
     * Walks three parallel resource arrays by index: modules_cloud_support sets the loop length,
     * so modules_id and modules_name must be at least as long. For example, support [1, 0, 1] with
     * modules 0 and 2 enabled appends the names at indexes 0 and 2. Module 1 is skipped even if it
     * is enabled.
     */
    private fun getActiveModulesUsingCometinCloud(context: Context): String {
        var activeModulesList = ""
        val modulesCloudSupport = context.resources.getIntArray(R.array.modules_cloud_support)
        for (i in modulesCloudSupport.indices) {

            // Only list enabled modules that support Cometin Cloud
            if (modulesCloudSupport[i] == 1 && ModuleManager.getModuleStatus(
                    context, context.resources.getStringArray(
                        R.array.modules_id
                    )[i]
                )
            ) {
                activeModulesList += context.resources.getStringArray(R.array.modules_name)[i]
            }
        }
        // If nothing was appended, the result is the no-active-modules message instead of an empty
        // string.
        if (activeModulesList == "") {
            activeModulesList += context.getString(R.string.no_active_modules_using_cometin_cloud)
        }
        return activeModulesList
    }

    private fun isLinkedToCometinCloud(context: Context): Boolean {
        val preferenceHelper = CometinCloudPreferenceHelper(context)
        // The stored UUID alone decides the link state for loadPrefs; the link button, the info
        // cards and the module list all follow from this one test.
        return preferenceHelper.getUUID() != ""
    }

    // Set the fragment transitions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same fade-through transition is used for entering and leaving this fragment.
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    private fun showWhatIsCometinCloudInfo(context: Context) {
        //Inflate the dialog with custom view
        val dialogView = LayoutInflater.from(context).inflate(R.layout.html_dialog, parentView, false)
        //AlertDialogBuilder
        val htmlInfoDialog = AlertDialog.Builder(requireContext()).create()
        // The dialog shows a custom HTML layout as its view instead of a plain message.
        htmlInfoDialog.setView(dialogView)
        //Set the html text to the reasonForSpeedtestText
        val reasonForSpeedtestText = dialogView.findViewById<TextView>(R.id.htmlText)
        //Set clickable links
        reasonForSpeedtestText.movementMethod = LinkMovementMethod.getInstance()
        //Parse the html
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API level 24 the flag-taking fromHtml is used with legacy mode; older releases
            // only have the one-argument form.
            reasonForSpeedtestText.text = Html.fromHtml(
                context.getString(R.string.what_is_cometin_cloud),
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            //noinspection deprecation
            reasonForSpeedtestText.text = Html.fromHtml(context.getString(R.string.what_is_cometin_cloud))
        }
        htmlInfoDialog.setTitle(context.getString(R.string.desc_cometin_cloud))
        //Close button, shown in gray
        htmlInfoDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(R.string.close)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        htmlInfoDialog.setOnShowListener {
            htmlInfoDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        //Show the dialog
        htmlInfoDialog.show()
    }

    /**
     * Validates that the Cometin Cloud Link can be received.
     * After the response has been received, reload the preferences view
     */
    private fun validateCometinCloudLink(context: Context, root: View) {
        val webRequest = NetworkHelper(context)
        webRequest.getCometinCloudLinkInfo(object : VolleyCallback {
            override fun onSuccess(success: Boolean) {
                // Both outcomes redraw from the stored preferences; a failure additionally shows a
                // snackbar. The safe cast skips that snackbar when the fragment no longer has a
                // MainActivity host, so a late callback does not throw there.
                if (!success) {
                    //Couldn't get info
                    loadPrefs(context, root)
                    (activity as? MainActivity)?.showSnackbar(
                        context.getString(R.string.cometin_cloud_link_not_available),
                        Snackbar.LENGTH_LONG
                    )
                } else {
                    loadPrefs(context, root)
                }
            }
        })
    }
}
