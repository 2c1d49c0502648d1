/*
 * Lets the user choose between a PIN and a pattern as the lock for this module and store it. If a
 * lock is already saved, the user must first pass it through the first ViewStub before the option
 * selector appears. A new lock is then entered twice through the second ViewStub. The
 * activity-level flags and enteredPassword track which of the two entries is expected. The confirm
 * button writes the lock to ModulePrefs, offers fingerprint enrollment through setUpBiometric,
 * starts the app-check services and finishes.
 */
package host.stjin.cometin_applock.ui

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding

import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.takwolf.android.lock9.Lock9View

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_applock.R
import host.stjin.cometin_applock._BOOT.Services
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.utils.PasswordUtils

import me.aflak.libraries.callback.FingerprintDialogCallback
import me.aflak.libraries.dialog.FingerprintDialog

/**
 * Password type 0 means PIN and 1 means pattern, both in ModulePrefs and in every branch below.
 */
class ConfigurePasswordActivity : BaseSplitActivity() {

    /**
     * Both stubs can be inflated only once each. stub holds the check of the existing lock and
     * stub1 holds entry of the new lock, so the two steps never share one view.
     */
    private lateinit var stub: ViewStub
    private lateinit var stub1: ViewStub

    /**
     * These two flags form the two-entry state machine for a new lock. First entry is (true,
     * false) and repeat entry is (false, true). Start over or a mismatch returns them to (true,
     * false).
     */
    var isEnteringFirstTime = true
    var isEnteringSecondTime = false
    /**
     * Holds the first entry of the new lock, as the raw PIN or the pattern string from
     * PasswordUtils.arrayToString, until the confirm button saves it.
     */
    var enteredPassword: String = ""
    private lateinit var currentModulePreferences: ModulePrefs


    /**
     * The fullscreen layout flags let content run under the navigation bar, which is why setInsets
     * later pads the root layout by the bottom inset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure_password)

        //Make fullscreen
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)

        // This must run before the getIsSetup() check below, because currentModulePreferences is
        // lateinit and reading it earlier would throw.
        setPrefs(applicationContext)

        setOnClickListeners()
        setInsets()
        stub = findViewById(R.id.acp_layout_stub)
        stub1 = findViewById(R.id.acp_layout_stub_1)

        // An existing lock has to be passed before it may be replaced. Without one, the selector
        // for choosing a security option is shown right away.
        if (currentModulePreferences.getIsSetup()) {
            unlockCurrentFirst()
        } else {
            findViewById<RelativeLayout>(R.id.acp_security_select_option_RL).visibility =
                View.VISIBLE
        }
    }

    /**
     * Shows the unlock panel and inflates the view for the saved lock type into stub. On a correct
     * entry it swaps to the option selector and hides stub. A wrong entry only updates the message
     * and does not limit the number of attempts.
     */
    private fun unlockCurrentFirst() {
        findViewById<RelativeLayout>(R.id.unlock_current_acp_security_select_option_RL).visibility =
            View.VISIBLE
        // If the stored type is neither 0 nor 1, nothing is inflated and only the cancel button on
        // the unlock panel can leave the screen.
        if (currentModulePreferences.getPasswordType() == 0) {
            stub.layoutResource = R.layout.fragment_pin_password
            val inflated: View = stub.inflate()
            inflated.findViewById<TextView>(R.id.lock_attempts_passcode).text = applicationContext.resources.getString(R.string.enter_passcode)
            inflated.findViewById<PinLockView>(R.id.pin_lock_view).attachIndicatorDots(
                inflated.findViewById(
                    R.id.indicator_dots
                )
            )
            inflated.findViewById<PinLockView>(R.id.pin_lock_view).setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    host.stjin.cometin.R.color.grayish
                )
            )

            inflated.findViewById<PinLockView>(R.id.pin_lock_view)
                .setPinLockListener(object : PinLockListener {
                    override fun onComplete(pin: String) {
                        // The completed PIN is compared as plain text with the value from
                        // getPassword(). For example, a saved "1234" and an entered "1234" open
                        // the selector.
                        if (currentModulePreferences.getPassword() == pin) {
                            // Correct PIN
                            findViewById<RelativeLayout>(R.id.acp_security_select_option_RL).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.unlock_current_acp_security_select_option_RL).visibility =
                                View.GONE
                            stub.visibility = View.GONE
                        } else {
                            // Incorrect PIN
                            (inflated.findViewById<TextView>(R.id.lock_attempts_passcode)).text =
                                applicationContext.resources.getString(R.string.passcode_incorrect)
                            // Clears the entered digits so that a new attempt starts empty. This
                            // in turn leads onEmpty to restore the prompt text.
                            inflated.findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                        }
                    }

                    override fun onEmpty() {
                        (inflated.findViewById<TextView>(R.id.lock_attempts_passcode)).text =
                            applicationContext.resources.getString(R.string.enter_passcode)
                    }

                    override fun onPinChange(pinLength: Int, intermediatePin: String) {
                        // Do nothing
                    }
                })


        } else if (currentModulePreferences.getPasswordType() == 1) {
            // The pattern is compared after PasswordUtils.arrayToString turns the node sequence
            // into a string, the same form setPatternLockView stores.
            stub.layoutResource = R.layout.fragment_pattern_password
            val inflated: View = stub.inflate()
            (inflated.findViewById<TextView>(R.id.lock_attempts_pattern)).text =
                applicationContext.resources.getString(R.string.draw_pattern)


            (inflated.findViewById<Lock9View>(R.id.lock_9_view)).setGestureCallback(object :
                Lock9View.GestureCallback {
                // Starting a new gesture replaces any earlier "incorrect" message with the draw
                // prompt.
                override fun onNodeConnected(numbers: IntArray) {
                    (inflated.findViewById<TextView>(R.id.lock_attempts_pattern)).text =
                        applicationContext.resources.getString(R.string.draw_pattern)

                }

                override fun onGestureFinished(numbers: IntArray) {
                    if (currentModulePreferences.getPassword() == PasswordUtils.arrayToString(
                            numbers
                        )
                    ) {
                        // Correct Pattern
                        findViewById<RelativeLayout>(R.id.acp_security_select_option_RL).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(R.id.unlock_current_acp_security_select_option_RL).visibility =
                            View.GONE
                        stub.visibility = View.GONE

                    } else {
                        // Incorrect Pattern
                        (inflated.findViewById<TextView>(R.id.lock_attempts_pattern)).text =
                            applicationContext.resources.getString(R.string.pattern_incorrect)
                    }
                }
            })
        }
    }


    /**
     * Builds the new-pattern flow in stub1 and wires the shared confirm and start-over buttons to
     * it. It is reached only from the continue button, after the selector has been hidden.
     */
    private fun setPatternLockView() {
        stub1.layoutResource = R.layout.fragment_pattern_password
        val inflated: View = stub1.inflate()
        (inflated.findViewById<TextView>(R.id.lock_attempts_pattern)).text =
            applicationContext.resources.getString(R.string.pattern_setup_desc)

        // The confirm button becomes visible only after two matching entries, so enteredPassword
        // holds the confirmed pattern here. The saved type 1 tells unlockCurrentFirst to check
        // this value with the pattern view next time.
        findViewById<MaterialButton>(R.id.acp_confirm_button).setOnClickListener {
            currentModulePreferences.setPassword(enteredPassword)
            currentModulePreferences.setPasswordType(1)
            currentModulePreferences.setIsSetup(true)
            // If setUpBiometric throws, the services are started and finish() is called. finish()
            // does not leave this listener, so bootEnableModule below runs in both the success and
            // failure paths.
            try {
                // Password is succesfully set. Next, the user needs to setup biometrics. (This can be skipped)
                setUpBiometric()
            } catch (e: Exception) {
                // For some reason something went horribly wrong. Oh no :cry:
                Log.out(
                    applicationContext,
                    "setPatternLockView()",
                    "cometin_applock",
                    e.toString(),
                    false
                )
                // Just enable the module. The user can always try again later.
                Services.startAppCheckServices(applicationContext)
                finish()
            }

            // Enable the module
            Services.bootEnableModule(applicationContext)
        }

        // Discards the first entry by resetting the flags to the first-entry state and hiding the
        // confirm button. enteredPassword is simply overwritten by the next first gesture.
        findViewById<TextView>(R.id.acp_start_over_button).setOnClickListener {
            // Terug naar het begin
            findViewById<TextView>(R.id.acp_start_over_button).visibility = View.GONE
            isEnteringFirstTime = true
            isEnteringSecondTime = false
            (inflated.findViewById<TextView>(R.id.lock_attempts_pattern)).text =
                applicationContext.resources.getString(R.string.pattern_setup_desc)
            (findViewById<MaterialButton>(R.id.acp_confirm_button)).visibility = View.GONE
        }

        (inflated.findViewById<Lock9View>(R.id.lock_9_view)).setGestureCallback(object :
            Lock9View.GestureCallback {
            override fun onNodeConnected(numbers: IntArray) {
                // Do nothing
            }

            // The first gesture is stored and the flags move to the repeat state. The second
            // gesture is compared with it. For example, a first entry of 1-2-3 and a repeat of
            // 1-2-3 reveal the confirm button, while a repeat of 1-2-4 shows a toast and returns
            // to the first-entry state.
            override fun onGestureFinished(numbers: IntArray) {
                when {
                    // Nieuwe pattern. Eerste pogingen
                    isEnteringFirstTime -> {
                        // Pattern is meegegeven
                        enteredPassword = PasswordUtils.arrayToString(numbers)
                        // Unless the flags flip here, the next gesture would overwrite
                        // enteredPassword instead of being checked against it.
                        isEnteringFirstTime = false
                        isEnteringSecondTime = true
                        (inflated.findViewById<TextView>(R.id.lock_attempts_pattern)).text =
                            applicationContext.resources.getString(R.string.pattern_setup_desc_1)
                        findViewById<TextView>(R.id.acp_start_over_button).visibility =
                            View.VISIBLE
                    }
                    // Wordt gelezen als dat de eerste keer was goed invoeren
                    // De 2e keer wordt gevraagd om de pattern te herhalen
                    isEnteringSecondTime -> {
                        // Alleen als de pogingen 1 en 2 overeenkomen, dan opslaan.
                        if (enteredPassword == PasswordUtils.arrayToString(numbers)) {
                            (findViewById<MaterialButton>(R.id.acp_confirm_button)).visibility =
                                View.VISIBLE
                        } else {
                            // A mismatch discards the first attempt entirely, so the user must
                            // draw a new first pattern instead of retrying only the repeat.
                            Toast.makeText(
                                applicationContext,
                                applicationContext.resources.getString(R.string.pattern_did_not_match),
                                Toast.LENGTH_SHORT
                            ).show()
                            isEnteringFirstTime = true
                            isEnteringSecondTime = false
                            findViewById<TextView>(R.id.acp_start_over_button).visibility =
                                View.GONE
                            isEnteringFirstTime = true
                            isEnteringSecondTime = false
                            (inflated.findViewById<TextView>(R.id.lock_attempts_pattern)).text =
                                applicationContext.resources.getString(R.string.pattern_setup_desc)
                            (findViewById<MaterialButton>(R.id.acp_confirm_button)).visibility =
                                View.GONE
                        }
                    }
                }

            }
        })
    }


    /**
     * Adds the bottom system-window inset to the padding value the helper passes in, so the
     * buttons at the bottom stay above the navigation bar in the fullscreen layout.
     */
    private fun setInsets() {
        // Set insets to make sure that nothing is drawn underneath the navigation bar.
        findViewById<RelativeLayout>(R.id.activity_configure_password_RL).doOnApplyWindowInsets { view, windowInsets, padding ->
            view.updatePadding(
                bottom = padding.bottom + windowInsets.systemWindowInsetBottom
            )
        }
    }


    /**
     * Wires the option selector, the continue and cancel buttons, and the unlock panel's cancel
     * button. Nothing here saves data. The stored lock changes only through the confirm buttons
     * set up later.
     */
    private fun setOnClickListeners() {
        // Each radio listener unchecks the other one when it becomes checked, so at most one
        // option is selected. Any change of check state also enables the continue button.
        findViewById<MaterialRadioButton>(R.id.acp_radio_btn_pin).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<MaterialRadioButton>(R.id.acp_radio_btn_pattern).isChecked = false
            }
            findViewById<MaterialButton>(R.id.acp_continue_button).isEnabled = true
            findViewById<MaterialButton>(R.id.acp_continue_button).isClickable = true
        }

        findViewById<MaterialRadioButton>(R.id.acp_radio_btn_pattern).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<MaterialRadioButton>(R.id.acp_radio_btn_pin).isChecked = false
            }
            findViewById<MaterialButton>(R.id.acp_continue_button).isEnabled = true
            findViewById<MaterialButton>(R.id.acp_continue_button).isClickable = true
        }

        // Tapping an icon checks its radio button. That fires the listener above, which unchecks
        // the other option and enables continue.
        findViewById<ImageView>(R.id.ic_patt_phone).setOnClickListener {
            findViewById<MaterialRadioButton>(R.id.acp_radio_btn_pattern).isChecked = true
        }

        findViewById<ImageView>(R.id.ic_pass_phone).setOnClickListener {
            findViewById<MaterialRadioButton>(R.id.acp_radio_btn_pin).isChecked = true
        }

        // Checks the PIN radio and treats every other case as pattern. Hiding the selector before
        // inflating stub1 also hides this button, so stub1 is not inflated twice.
        findViewById<MaterialButton>(R.id.acp_continue_button).setOnClickListener {
            // A security option has been chosen
            if (findViewById<MaterialRadioButton>(R.id.acp_radio_btn_pin).isChecked) {
                findViewById<RelativeLayout>(R.id.acp_security_select_option_RL).visibility =
                    View.GONE
                setPinLockView()
            }
            else {
                findViewById<RelativeLayout>(R.id.acp_security_select_option_RL).visibility =
                    View.GONE
                setPatternLockView()
            }
        }

        // Leaves without touching ModulePrefs, so any existing lock and setup flag stay as they
        // were.
        findViewById<MaterialButton>(R.id.acp_cancel_button).setOnClickListener {
            // Cancel the password setup
            finish()
        }

        findViewById<TextView>(R.id.unlock_current_acp_cancel_button).setOnClickListener {
            // Cancel the unlock
            finish()
        }
    }

    /**
     * Mirrors setPatternLockView for a PIN. The raw PIN string is stored with type 0, and the
     * PinLockView has to be reset after each completed entry so that the next entry starts empty.
     */
    private fun setPinLockView() {
        stub1.layoutResource = R.layout.fragment_pin_password
        val inflated: View = stub1.inflate()
        (inflated.findViewById<TextView>(R.id.lock_attempts_passcode)).text =
            applicationContext.resources.getString(R.string.passcode_setup_desc)


        // Stores the confirmed PIN with type 0 and marks setup as done. The same try/catch and the
        // following bootEnableModule call behave as in the pattern flow.
        findViewById<MaterialButton>(R.id.acp_confirm_button).setOnClickListener {
            currentModulePreferences.setPassword(enteredPassword)
            currentModulePreferences.setPasswordType(0)
            currentModulePreferences.setIsSetup(true)
            try {
                // Password is succesfully set. Next, the user needs to setup biometrics. (This can be skipped)
                setUpBiometric()
            } catch (e: Exception) {
                // For some reason something went horribly wrong. Oh no :cry:
                Log.out(
                    applicationContext,
                    "setPinLockView()",
                    "cometin_applock",
                    e.toString(),
                    false
                )
                // Just enable the module. The user can always try again later.
                Services.startAppCheckServices(applicationContext)
                finish()
            }

            // Enable the module
            Services.bootEnableModule(applicationContext)


        }

        findViewById<TextView>(R.id.acp_start_over_button).setOnClickListener {
            // Terug naar het begin
            findViewById<TextView>(R.id.acp_start_over_button).visibility = View.GONE
            isEnteringFirstTime = true
            isEnteringSecondTime = false
            (inflated.findViewById<TextView>(R.id.lock_attempts_passcode)).text =
                applicationContext.resources.getString(R.string.passcode_setup_desc)
            (findViewById<MaterialButton>(R.id.acp_confirm_button)).visibility = View.GONE
            // Clears any digits already shown, in addition to resetting the flags, so the
            // restarted first entry begins empty.
            inflated.findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
        }

        inflated.findViewById<PinLockView>(R.id.pin_lock_view).attachIndicatorDots(
            inflated.findViewById(
                R.id.indicator_dots
            )
        )
        inflated.findViewById<PinLockView>(R.id.pin_lock_view).setTextColor(
            ContextCompat.getColor(
                applicationContext,
                host.stjin.cometin.R.color.grayish
            )
        )

        inflated.findViewById<PinLockView>(R.id.pin_lock_view)
            .setPinLockListener(object : PinLockListener {
                // Follows the same two-entry flow as the pattern. For example, a first "1234" is
                // stored and the view is reset, a second "1234" reveals confirm, and a second
                // "1243" shows a toast and returns to the first-entry state.
                override fun onComplete(pin: String) {
                    when {
                        // Nieuwe pin. Eerste pogingen
                        isEnteringFirstTime -> {
                            enteredPassword = pin
                            isEnteringFirstTime = false
                            isEnteringSecondTime = true
                            (inflated.findViewById<TextView>(R.id.lock_attempts_passcode)).text =
                                applicationContext.resources.getString(R.string.passcode_setup_desc_1)
                            findViewById<TextView>(R.id.acp_start_over_button).visibility =
                                View.VISIBLE

                            // Without this reset the completed first PIN would stay in the view
                            // and the repeat entry could not be typed.
                            inflated.findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                        }
                        // Wordt gelezen als dat de eerste keer was goed invoeren
                        // De 2e keer wordt gevraagd om de PIN te herhalen
                        isEnteringSecondTime -> {
                            // Alleen als de pogingen 1 en 2 overeenkomen, dan opslaan.
                            if (enteredPassword == pin) {
                                (findViewById<MaterialButton>(R.id.acp_confirm_button)).visibility =
                                    View.VISIBLE
                            } else {
                                // On a mismatch the flags, prompt, start-over and confirm buttons,
                                // and the view itself all return to their first-entry state.
                                Toast.makeText(
                                    applicationContext,
                                    applicationContext.resources.getString(R.string.pattern_did_not_match),
                                    Toast.LENGTH_SHORT
                                ).show()
                                isEnteringFirstTime = true
                                isEnteringSecondTime = false
                                findViewById<TextView>(R.id.acp_start_over_button).visibility =
                                    View.GONE
                                isEnteringFirstTime = true
                                isEnteringSecondTime = false
                                (inflated.findViewById<TextView>(R.id.lock_attempts_passcode)).text =
                                    applicationContext.resources.getString(R.string.passcode_setup_desc)
                                (findViewById<MaterialButton>(R.id.acp_confirm_button)).visibility =
                                    View.GONE
                                inflated.findViewById<PinLockView>(R.id.pin_lock_view)
                                    .resetPinLockView()
                            }
                        }
                    }
                }

                override fun onEmpty() {
                    // Do nothing
                }

                // Once the repeat has matched, deleting a digit brings the length below 4 and
                // hides confirm again. A PIN that has been edited therefore cannot be saved until
                // it completes and matches again.
                override fun onPinChange(pinLength: Int, intermediatePin: String) {
                    if (pinLength < 4) {
                        (findViewById<MaterialButton>(R.id.acp_confirm_button)).visibility =
                            View.GONE
                    }
                }
            })
    }


    /**
     * Offers fingerprint enrollment only when it can work. Each path ends by starting the
     * app-check services and finishing the activity.
     */
    private fun setUpBiometric() {
        // FingerprintManager is used only on API 23 (M) or higher. Older devices skip biometrics
        // as if unsupported.
        val biometricIsSupported: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the device is running Marshmallow or higher, it will get the FINGERPRINT_SERVICE
            val fingerprintManager: FingerprintManager =
                applicationContext.getSystemService(FINGERPRINT_SERVICE) as FingerprintManager
            // Only if the fingerprint hardware is present & has some fingers enrolled, the biometrics dialog is shown
            fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
        } else {
            // If the device is running an OS lower than Marshmallow, biometrics is skipped.
            false

        }



        // Only the dialog callbacks decide the enrolled flag. On the unsupported path the flag is
        // left as it already is in ModulePrefs.
        if (biometricIsSupported) {
            // If the device has a fingerprint-scanner, we should ask for the user to enable biometrics
            val dialog = FingerprintDialog.initialize(this)

            dialog.title(applicationContext.resources.getString(R.string.setup_biometrics))
                .message(applicationContext.resources.getString(R.string.setup_biometrics_desc) + "\n" + applicationContext.resources.getString(R.string.setup_biometrics_negative))
                .callback(object : FingerprintDialogCallback {
                    // A successful scan records biometrics as enabled for the module before the
                    // services start.
                    override fun onAuthenticationSucceeded() {
                        currentModulePreferences.setIsBiometricsEnrolled(true)

                        // The user just enabled biometrics for the module
                        // The checker service will be started afterwards.
                        Services.startAppCheckServices(applicationContext)
                        finish()
                    }

                    // Cancelling the dialog records biometrics as off but keeps the new lock,
                    // which has already been saved.
                    override fun onAuthenticationCancel() {
                        currentModulePreferences.setIsBiometricsEnrolled(false)

                        // The user is not interested in enabling biometrics
                        // The checker service will be started afterwards.
                        Services.startAppCheckServices(applicationContext)
                        finish()
                    }
                })
                .show()

        } else {
            // If the device does not have a fingerprint-scanner/not running Marshmallow or higher we just skip this.
            // The checker service will be started afterwards.
            Services.startAppCheckServices(applicationContext)
            // Both dialog callbacks and this branch call startAppCheckServices and finish(), so
            // every path out of setUpBiometric starts the services.
            finish()

        }


    }

    /**
     * Creates the ModulePrefs instance that every read and write in this activity goes through.
     * onCreate calls it before any other use.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }

}
