/*
 * Builds the "more" screen, a column of cards that either send MainActivity to another
 * destination, open the migration tool, or start an in-app review. All view setup happens in
 * onCreateView: it inflates the layout, wires the card listeners, fills the version label and arms
 * a tap counter for a hidden animation. It then hands the same root to checkLanguage, which
 * decides whether a translation card appears. The navigation cards cast the host activity to
 * MainActivity.
 */
package host.stjin.cometin.ui.more

import android.animation.Animator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.transition.MaterialFadeThrough
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolActivity
import java.util.Locale

class MoreFragment : BaseSplitFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fade-through transitions are set in onCreate so they already exist when the fragment
        // first enters and when it later leaves.
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val root: View = inflater.inflate(R.layout.fragment_more, container, false)

        //Set marginTop for notched phones
        shiftElementBelowNotch(root.findViewById(R.id.more_cards_ll))

        //Card Cometin Cloud
        root.findViewById<MaterialCardView>(R.id.frag_more_card_cometin_cloud).setOnClickListener {
            (activity as MainActivity).navigateTo(R.id.nav_modules_cometin_cloud)
        }

        //Card cometinterface
        root.findViewById<MaterialCardView>(R.id.frag_more_card_cometinterface).setOnClickListener {
            (activity as MainActivity).navigateTo(R.id.nav_general_cometinterface)
        }

        //Card migrationtool
        root.findViewById<MaterialCardView>(R.id.frag_more_card_migrationtool).setOnClickListener {
            // Starts a separate activity instead of navigating inside MainActivity, so this card
            // does not need the activity cast.
            startActivity(Intent(context, MigrationToolActivity::class.java))
        }

        //Card Store
        root.findViewById<MaterialCardView>(R.id.frag_more_card_store).setOnClickListener {
            (activity as MainActivity).navigateTo(R.id.nav_general_store)
        }

        //Card Settings
        root.findViewById<MaterialCardView>(R.id.frag_more_card_settings).setOnClickListener {
            (activity as MainActivity).navigateTo(R.id.nav_general_settings)
        }

        //Card About
        root.findViewById<MaterialCardView>(R.id.frag_more_card_about).setOnClickListener {
            (activity as MainActivity).navigateTo(R.id.nav_general_about)
        }

        //Card Rate
        root.findViewById<MaterialCardView>(R.id.frag_more_card_rate).setOnClickListener {
            val reviewManager = ReviewManagerFactory.create(requireContext())
            // requestReviewFlow is asynchronous, and its listener may run after the fragment has
            // detached. That is why both branches below check activity or context before calling
            // the require methods.
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo: ReviewInfo = task.result
                    // requireActivity throws when the fragment is no longer attached, so this
                    // check keeps a late result from crashing.
                    if (activity != null) {
                        // We can get the ReviewInfo object
                        reviewManager.launchReviewFlow(requireActivity(), reviewInfo)
                    }
                } else if (context != null) {
                    // There was some problem, fall back to the Play Store
                    val uri: Uri = Uri.parse("market://details?id=" + requireContext().packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    // To count with Play market backstack, After pressing back button,
                    // to taken back to our application, we need to add following flags to intent.
                    goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    )
                    // When no installed app handles the market link, the catch opens the same
                    // package's listing as a web address, which a browser can handle instead.
                    try {
                        startActivity(goToMarket)
                    } catch (e: ActivityNotFoundException) {
                        // requireContext here still relies on the context check made before the
                        // first attempt.
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    "http://play.google.com/store/apps/details?id=" + requireContext().packageName
                                )
                            )
                        )
                    }
                }
            }
        }


        //Show version name
        root.findViewById<TextView>(R.id.cometin_more_version).text = this.requireContext()
            .getResources().getString(R.string.version_, "2.2.4")


        //Easter Egg: tapping the version more than ten times plays an animation
        var amountOfTouches = 0

        // amountOfTouches is a local captured by this lambda, so the count resets whenever
        // onCreateView runs again. The check comes before the increment. Taps one through ten see
        // 0 to 9 and do nothing, the eleventh sees 10 and plays, and every later tap plays again.
        root.findViewById<TextView>(R.id.cometin_more_version).setOnClickListener {
            if (amountOfTouches > 9) {
                root.findViewById<LottieAnimationView>(R.id.frag_more_lottieview).visibility =
                    View.VISIBLE

                root.findViewById<LottieAnimationView>(R.id.frag_more_lottieview).playAnimation()

                // Clearing listeners before adding a new one stops repeated taps from stacking
                // several end callbacks, each of which would navigate.
                root.findViewById<LottieAnimationView>(R.id.frag_more_lottieview).removeAllAnimatorListeners()
                root.findViewById<LottieAnimationView>(R.id.frag_more_lottieview)
                    .addAnimatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {

                        }

                        // Navigation waits for the animation's natural end, so the full animation
                        // is seen before the screen changes.
                        override fun onAnimationEnd(p0: Animator) {
                            (activity as MainActivity).navigateTo(R.id.nav_modules_more)
                        }

                        override fun onAnimationCancel(p0: Animator) {

                        }

                        override fun onAnimationRepeat(p0: Animator) {

                        }
                    })
            }
            amountOfTouches += 1
        }


        checkLanguage(root)

        return root
    }

    private fun checkLanguage(root: View) {
        // Only the language code is compared, so any English locale, whatever its region, leaves
        // the card as the layout defines it. Every other language makes it visible and clickable.
        val defaultLanguage = Locale.getDefault().language.lowercase()
        if (defaultLanguage != "en") {
            root.findViewById<MaterialCardView>(R.id.frag_more_card_translation_issues).visibility =
                View.VISIBLE
            root.findViewById<MaterialCardView>(R.id.frag_more_card_translation_issues)
                .setOnClickListener {
                    // The link opens in whatever app handles ACTION_VIEW for web addresses.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://translate.app.example")
                    startActivity(intent)
                }


        }
    }
}
