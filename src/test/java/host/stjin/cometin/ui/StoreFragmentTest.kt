/*
 * Drives MainActivity's store screen under Robolectric and checks how it answers billing events:
 * the product list and a tap on its first button, the title's explanation dialog, and purchases
 * handed straight to StoreFragment.onPurchasesUpdated. Purchases seeded with own() go into the
 * shared BillingClient.ownedForTests list, which is cleared before and after every test so none
 * carries over. start() must run before store() or shows(), since both read the activity it sets.
 * Wherever an assertion depends on the verifier's answer, settle() has to run first.
 */
package host.stjin.cometin.ui

import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.ui.store.StoreFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreFragmentTest {
    /**
     * Set only by start(); because it is lateinit, reading it before start() throws.
     */
    private lateinit var activity: MainActivity
    /**
     * A getter, so each access reads AppHost.app again instead of keeping the value from
     * construction.
     */
    private val app get() = AppHost.app

    @Before
    fun setUp() {
        // Prepares the host before any activity starts. The owned list is cleared next so that a
        // purchase from an earlier test is not found when the store connects.
        AppHost.prepare()
        BillingClient.ownedForTests.clear()
    }

    @After
    fun tearDown() = BillingClient.ownedForTests.clear()

    private fun start() {
        // Opens the app directly on the store module by passing the store's title string as the
        // module extra.
        activity = AppHost.startMain { putExtra("module", app.getString(R.string.title_store)) }
        AppHost.idle(10)
    }

    /**
     * Finds the StoreFragment among the nav host's child fragments; single() fails the test if
     * there are none or more than one.
     */
    private fun store() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.filterIsInstance<StoreFragment>().single()

    /**
     * True when the texts that AppHost.texts collects from the activity's decor view include the
     * string for resource id text.
     */
    private fun shows(text: Int) = AppHost.texts(activity.window.decorView).contains(app.getString(text))

    /** Test code only: the user owns [sku]. */
    private fun own(sku: String) =
        Purchase("""{"productId":"$sku","purchaseToken":"token-$sku"}""", "sig").also { BillingClient.ownedForTests.add(it) }

    /** Waits for the verifier's answer, which comes back on a thread. */
    private fun settle() = repeat(3) { Thread.sleep(300); AppHost.idle(5) }

    @Test
    fun listsTheProductsAndTheStandInRefusesATap() {
        start()
        val list = activity.findViewById<RecyclerView>(R.id.store_recyclerview)
        // Exactly one row per entry of BillingHelper.skuList, so no product is dropped or
        // repeated.
        assertEquals(BillingHelper.skuList.size, list.adapter!!.itemCount)
        // Taps the purchase button in the first row; the view holder exists only because that row
        // is laid out.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.store_iap_button).performClick()
        AppHost.idle(5)
        // BILLING_UNAVAILABLE: the code's generic error.
        assertTrue(shows(R.string.billing_whoops_something_went_wrong))
        // The error path must not show the purchase thanks as well.
        assertFalse(shows(R.string.thanks_for_your_purchase))
    }

    @Test
    fun titleOpensWhatIsThis() {
        start()
        activity.findViewById<android.view.View>(R.id.store_title_text).performClick()
        AppHost.idle(2)
        // The tap on the title has to bring up a dialog holding the what_is_this text.
        AppHost.dialogWith(app.getString(R.string.what_is_this))
    }

    @Test
    fun ownedPurchaseIsAcknowledgedStoredAndVerifiedAgainstTheRefusingVerifier() {
        // Seeds an owned cloud-access purchase with token token-cometin_cloud_access before
        // start(), so it is already owned when the store connects.
        val cloud = own("cometin_cloud_access")
        // Access is granted for that token first, so the false read after settle() shows the
        // refusal removed it rather than that it was never set.
        BillingHelper(app).setHasAccessToCometinCloud("token-cometin_cloud_access", true)
        start()
        settle()
        // storePurchases on connect sent it to the verifier, which refuses.
        assertFalse(BillingHelper(app).hasAccessToCometinCloud())
        // Play answers the purchase flow with the owned purchase.
        store().onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), mutableListOf(cloud))
        AppHost.idle(5)
        // The purchase flow's answer acknowledges the purchase and thanks the user.
        assertTrue(cloud.isAcknowledged)
        assertTrue(shows(R.string.thanks_for_your_purchase))
        // The flow sends the purchase to the verifier again; after that refusal, access stays off.
        settle()
        assertFalse(BillingHelper(app).hasAccessToCometinCloud())
    }

    @Test
    fun donationIsConsumed() {
        val donation = own("donation_1_50")
        start()
        store().onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), mutableListOf(donation))
        AppHost.idle(5)
        // A donation is acknowledged and is also removed from the owned list, which is how the
        // test tells consuming apart from acknowledging alone.
        assertTrue(donation.isAcknowledged)
        assertTrue(BillingClient.ownedForTests.isEmpty())
        // A donation gets its own thanks, never the purchase thanks.
        assertTrue(shows(R.string.thanks_for_your_donation))
        assertFalse(shows(R.string.thanks_for_your_purchase))
    }

    @Test
    fun cancelledPurchase() {
        start()
        // USER_CANCELED arrives with a null purchase list, so the fragment has to handle null
        // purchases.
        store().onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), null)
        AppHost.idle(3)
        assertTrue(shows(R.string.user_cancelled_purchase))
    }
}
