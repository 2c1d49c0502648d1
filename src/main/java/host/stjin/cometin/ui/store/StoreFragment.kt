/*
 * Shows the in-app products from Google Play Billing in a list, lets the user buy them, and
 * settles each result. onCreateView builds the shared billingClient and connects it; when setup
 * reports OK the products are queried and bound to a RecyclerView, and tapping an item launches
 * the billing flow. Google Play sends results to onPurchasesUpdated, which acknowledges completed
 * purchases, consumes the donation SKU and reloads the list. Every billing method uses
 * billingClient, so setupBillingClient must run first. Tapping the title opens an HTML explainer
 * dialog.
 */
package host.stjin.cometin.ui.store

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.transition.MaterialFadeThrough

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.store.ProductsAdapter

class StoreFragment : BaseSplitFragment(), PurchasesUpdatedListener {
    /**
     * Assigned in setupBillingClient during onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Cleared after the first list fill, so a reload after a purchase does not replay the
     * fall-down animation.
     */
    private var shouldAnimateRecyclerview = true

    /**
     * Called once for each acknowledgement sent from acknowledgePurchase; it ignores the result
     * and hands the client to BillingHelper.storePurchases. requireContext throws if the fragment
     * is detached by then.
     */
    private val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
        BillingHelper.storePurchases(billingClient, requireContext())
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The thanks message and reload happen only when acknowledgePurchase returns true.
                // For example, one PURCHASED non-donation item gives true. A donation gives false,
                // and its message comes from the consume listener instead. A PENDING item also
                // gives false and shows nothing.
                if (acknowledgePurchase(purchases)) {
                    (activity as MainActivity).showSnackbar(getString(R.string.thanks_for_your_purchase), Snackbar.LENGTH_LONG)
                    getProducts(requireContext(), getRootView())
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                (activity as MainActivity).showSnackbar(getString(R.string.already_bought_product), Snackbar.LENGTH_LONG)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                (activity as MainActivity).showSnackbar(getString(R.string.user_cancelled_purchase), Snackbar.LENGTH_LONG)
            }
            else -> {
                (activity as MainActivity).showSnackbar(getString(R.string.billing_whoops_something_went_wrong), Snackbar.LENGTH_LONG)
            }
        }
    }

    /**
     * Returns true only if every entry is PURCHASED and is not the donation SKU; an empty list
     * returns true. A null list throws NullPointerException at the !! below.
     */
    private fun acknowledgePurchase(purchases: List<Purchase>?): Boolean {
        var allAcknowledged = true
        for (purchase in purchases!!) {
            // Only completed purchases are acknowledged; pending ones are handled once they complete
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                allAcknowledged = false
                continue
            }

            // Acknowledgement is asynchronous, and the loop does not wait for it; the outcome
            // arrives in acknowledgePurchaseResponseListener.
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build(), acknowledgePurchaseResponseListener
            )

            // If it's a donation, consume it so it can be donated again
            if (purchase.sku == "donation_1_50") {
                // Returning false suppresses the generic thanks snackbar and the reload in
                // onPurchasesUpdated. The consume request is sent right after the acknowledge
                // request, without waiting for it.
                allAcknowledged = false
                val consumeparams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // Both listener arguments are ignored, so the donation thanks appear for any
                // consume result.
                val listener = ConsumeResponseListener { _, _ ->
                    (activity as MainActivity).showSnackbar(getString(R.string.thanks_for_your_donation), Snackbar.LENGTH_LONG)
                }
                billingClient.consumeAsync(consumeparams, listener)
            }

        }
        return allAcknowledged
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.storefragment_fragment, container, false)
        rootView = root

        shiftElementBelowNotch(root.findViewById<LinearLayout>(R.id.frag_store_LL))

        // Products load asynchronously, once the connection callback reports OK, not before this
        // returns.
        setupBillingClient(root, requireContext())
        setupClickListener(root, requireContext())
        return root
    }

    private fun setupClickListener(root: View, context: Context) {
        val storeTitleText = root.findViewById<TextView>(R.id.store_title_text)
        storeTitleText.setOnClickListener {
            showStoreDialog(context)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transition
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    private fun getProducts(context: Context, root: View) {
        // If the client is not ready, for example after the service disconnects, only a snackbar
        // is shown and nothing retries.
        if (billingClient.isReady) {
            // Every ID in BillingHelper.skuList is queried as a one-time in-app product.
            val params = SkuDetailsParams.newBuilder().setSkusList(BillingHelper.skuList)
                .setType(BillingClient.SkuType.INAPP).build()
            billingClient.querySkuDetailsAsync(
                params
            ) { responseCode: BillingResult, list: List<SkuDetails?>? ->
                // Process the result.
                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                    @Suppress("UNCHECKED_CAST")
                    if (list != null) {
                        // The cast is safe only after the null check. An OK result with a null
                        // list leaves the progress bar visible.
                        initProductAdapter(context, root, list as List<SkuDetails>)
                    }
                } else {
                    (activity as MainActivity).showSnackbarWithError(
                        context,
                        context.getString(R.string.iap_querysku_failed),
                        Snackbar.LENGTH_LONG,
                        "Can't querySkuDetailsAsync, responseCode: " + responseCode.responseCode
                    )
                }
            }
        } else {
            (activity as MainActivity).showSnackbar(getString(R.string.billing_client_not_ready), Snackbar.LENGTH_LONG)
        }
    }

    /**
     * Each call builds a new adapter and layout manager, replacing the previous ones on the same
     * RecyclerView.
     */
    private fun initProductAdapter(context: Context, root: View, skuDetailsList: List<SkuDetails>) {

        val openPurchaseFlow: (item: SkuDetails) -> Unit = { skuDetails: SkuDetails ->
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails).build()
            if (activity != null) {
                // The result of this flow comes back through onPurchasesUpdated, not here. If the
                // fragment is detached (activity is null), the tap does nothing.
                billingClient.launchBillingFlow(activity as Activity, billingFlowParams)
            }
        }


        // Init the recyclerview
        val adapter = ProductsAdapter(
            context,
            skuDetailsList, openPurchaseFlow
        )

        // Do the layout animation only the first time the list is filled
        if (shouldAnimateRecyclerview) {
            shouldAnimateRecyclerview = false
            val animation: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(
                context, R.anim.layout_animation_fall_down
            )
            // The layout animation is set before the adapter is attached below, so it plays on the
            // first fill.
            root.findViewById<RecyclerView>(R.id.store_recyclerview).layoutAnimation = animation
        }

        root.findViewById<RecyclerView>(R.id.store_recyclerview).layoutManager = LinearLayoutManager(context)
        root.findViewById<RecyclerView>(R.id.store_recyclerview).adapter = adapter
        // The spinner is hidden only here, so it stays visible after any failed query.
        root.findViewById<ProgressBar>(R.id.fragment_storefragment_progressbar).visibility =
            View.GONE
    }

    private fun setupBillingClient(root: View, context: Context) {
        // setListener(this) routes all purchase updates to onPurchasesUpdated.
        // enablePendingPurchases lets the library deliver PENDING purchases, which
        // acknowledgePurchase skips.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
            .setListener(this).build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Loads the product list and passes the client to
                    // BillingHelper.storePurchases.
                    getProducts(context, root)
                    BillingHelper.storePurchases(billingClient, context)
                } else {
                    // The numeric response code is formatted into the error string.
                    Toast.makeText(
                        context,
                        context.getString(R.string.billing_client_error, billingResult.responseCode),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Nothing reconnects here; later calls to getProducts then see isReady false.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun showStoreDialog(
        context: Context
    ) {
        // Inflate the form
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.html_dialog, getParentView(), false)

        // Create the dialog
        val dialogBuilder = AlertDialog.Builder(requireContext()).create()
        dialogBuilder.setView(dialogView)

        val htmlText = dialogView.findViewById<TextView>(R.id.htmlText)
        // Without LinkMovementMethod, links in the HTML text would not respond to taps.
        htmlText.movementMethod = LinkMovementMethod.getInstance()

        // The two-argument Html.fromHtml exists only from API 24; flag 0 is the legacy parsing
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlText.text =
                Html.fromHtml(context.getString(R.string.what_is_donating), 0)
        } else {
            @Suppress("DEPRECATION")
            htmlText.text = Html.fromHtml(context.getString(R.string.what_is_donating))
        }

        dialogBuilder.setTitle(context.getString(R.string.what_is_this))
        dialogBuilder.setButton(
            DialogInterface.BUTTON_POSITIVE, context.getString(R.string.close)
        ) { dialogInt: DialogInterface, _ ->
            // Close the dialog
            dialogInt.dismiss()
        }

        // Dialog buttons exist only after show(), so the tint is applied in the show listener.
        dialogBuilder.setOnShowListener {
            // Tint the positive button
            dialogBuilder.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }

        dialogBuilder.show()

    }

}
