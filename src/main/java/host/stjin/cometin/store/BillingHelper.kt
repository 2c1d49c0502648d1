/*
 * Keeps the user's in-app purchase state in encrypted preferences and refreshes it from Google
 * Play Billing. storePurchases reads the owned purchases and, for each of three SKUs, either sends
 * its JSON and signature to a remote verifier, whose callback stores the flag and token, or clears
 * the flag at once when the SKU is not owned. The getters read these flags, and the bundle flag
 * also grants the module-limit and cloud checks. Verification runs asynchronously, so owned flags
 * change only after storePurchases returns.
 */
package host.stjin.cometin.store

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.lazygeniouz.checkoutverifier.CheckoutVerifier
import com.lazygeniouz.checkoutverifier.VerifierListener
import host.stjin.cometin.BuildConfig
import host.stjin.cometin.utils.log.Log

class BillingHelper constructor(context: Context) {

    private var prefs: SharedPreferences

    init {
        // Opens the encrypted "_purchase_token" file, the same one the companion's getPrefs gives
        // other callers.
        prefs = BillingHelper.getPrefs(context)
    }

    /**
     * Either flag is enough: halleys_bundle true with unlock_5_modules_limit false still returns
     * true.
     */
    fun canUseMoreThan5Modules(): Boolean {
        return prefs.getBoolean("unlock_5_modules_limit", false) || hasBoughtHalleyBundle()
    }

    fun hasBoughtHalleyBundle(): Boolean {
        return prefs.getBoolean("halleys_bundle", false)
    }

    fun hasAccessToCometinCloud(): Boolean {
        return prefs.getBoolean("cometin_cloud_access", false) || hasBoughtHalleyBundle()
    }

    /**
     * Writes the same keys that setPurchaseStatus("unlock_5_modules_limit", ...) writes, using two
     * separate edits.
     */
    fun setCanUseMoreThan5Modules(purchaseToken: String?, bool: Boolean) {
        prefs.edit().putBoolean("unlock_5_modules_limit", bool).apply()
        prefs.edit().putString("unlock_5_modules_limit_TOKEN", purchaseToken).apply()

    }

    fun setHasAccessToCometinCloud(purchaseToken: String?, bool: Boolean) {
        prefs.edit().putBoolean("cometin_cloud_access", bool).apply()
        prefs.edit().putString("cometin_cloud_access_TOKEN", purchaseToken).apply()
    }

    /**
     * Stores the flag under the purchase name and its token under name plus "_TOKEN", e.g.
     * "halleys_bundle" and "halleys_bundle_TOKEN".
     */
    fun setPurchaseStatus(purchaseName: String, purchaseToken: String?, bool: Boolean) {
        prefs.edit().putBoolean(purchaseName, bool).apply()
        prefs.edit().putString("${purchaseName}_TOKEN", purchaseToken).apply()
    }

    /**
     * Reads the raw flag only, so the bundle does not unlock other SKUs here.
     */
    fun isSkuUnlocked(sku: String): Boolean {
        return prefs.getBoolean(sku, false)
    }

    /**
     * Starts the verifier and returns at once. The outcome arrives through the listener: a
     * completed check with a result writes the status and token, while an exception is only logged
     * and leaves the stored status unchanged.
     */
    fun verifyPurchase(context: Context, purchaseName: String, purchaseToken: String, jsonResponse: String, signature: String) {
        CheckoutVerifier(
            "https://api.verifier.example/billing/verifypurchase.php",
            jsonResponse,
            signature,
            object : VerifierListener {
                override fun onVerificationStarted() {
                    Log.out(context, "BillingHelper;verifyPurchase", BuildConfig.APPLICATION_ID, "checking purchase status for $purchaseName", false)
                }

                override fun onVerificationCompleted(isVerified: Boolean?) {
                    Log.out(context, "BillingHelper;verifyPurchase", BuildConfig.APPLICATION_ID, "$purchaseName has the verificationstatus $isVerified", false)
                    // A null result writes nothing, so the previously stored flag and token stay
                    // in place.
                    if (isVerified != null) {
                        setPurchaseStatus(purchaseName, purchaseToken, isVerified)
                    }
                }

                override fun onExceptionCaught(exception: Exception) {
                    Log.out(context, "BillingHelper;verifyPurchase", BuildConfig.APPLICATION_ID, exception.toString(), true)
                }
            }).start()
    }

    companion object {
        /**
         * Four SKU ids; storePurchases below checks only the first three.
         */
        val skuList = listOf(
            "unlock_5_modules_limit",
            "cometin_cloud_access",
            "halleys_bundle",
            "donation_1_50"
        )

        /**
         * Each call opens the file with a master key kept in the Android Keystore; key names are
         * encrypted deterministically with AES256-SIV so lookups by name still work, and values
         * with AES256-GCM.
         */
        fun getPrefs(context: Context): SharedPreferences {
            return EncryptedSharedPreferences.create(
                "_purchase_token",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        fun storePurchases(billingClient: BillingClient, context: Context) {
            val bilingHelper = BillingHelper(context)
            // When the client is not ready, no query runs and every stored flag keeps its value.
            if (billingClient.isReady) {
                val purchases: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                // Parallel lists that share one index per purchase, so an index found in sku also
                // picks the matching token, JSON and signature.
                val sku = ArrayList<String>()
                val token = ArrayList<String>()
                val originalJson = ArrayList<String>()
                val signature = ArrayList<String>()

                // A null list leaves every list empty, so all three SKUs below are cleared as not
                // owned.
                if (purchases.purchasesList != null) {
                    for (purchase in purchases.purchasesList!!) {
                        sku.add(purchase.sku)
                        token.add(purchase.purchaseToken)
                        originalJson.add(purchase.originalJson)
                        signature.add(purchase.signature)
                    }
                }

                Log.out(context, "BillingHelper;storePurchases()", BuildConfig.APPLICATION_ID, "Printing purchases: $sku", false)

                // If the unlock_5_modules_limit purchase is present in the users purchases list
                if (sku.contains("unlock_5_modules_limit")) {
                    // indexOf returns the first match, so only the first purchase of this SKU is
                    // verified.
                    val purchaseToken = token[sku.indexOf("unlock_5_modules_limit")]
                    val originaljso = originalJson[sku.indexOf("unlock_5_modules_limit")]
                    val signatur = signature[sku.indexOf("unlock_5_modules_limit")]

                    bilingHelper.verifyPurchase(context, "unlock_5_modules_limit", purchaseToken, originaljso, signatur)
                } else {
                    // A missing SKU is cleared right away and its token set to null, while owned
                    // SKUs update only when their verification completes.
                    bilingHelper.setPurchaseStatus("unlock_5_modules_limit", null, false)
                }


                // If the cometin_cloud_access purchase is present in the users purchases list
                if (sku.contains("cometin_cloud_access")) {
                    val purchaseToken = token[sku.indexOf("cometin_cloud_access")]
                    val originaljso = originalJson[sku.indexOf("cometin_cloud_access")]
                    val signatur = signature[sku.indexOf("cometin_cloud_access")]

                    bilingHelper.verifyPurchase(context, "cometin_cloud_access", purchaseToken, originaljso, signatur)
                } else {
                    bilingHelper.setPurchaseStatus("cometin_cloud_access", null, false)
                }

                // If the halleys_bundle purchase is present in the users purchases list
                if (sku.contains("halleys_bundle")) {
                    val purchaseToken = token[sku.indexOf("halleys_bundle")]
                    val originaljso = originalJson[sku.indexOf("halleys_bundle")]
                    val signatur = signature[sku.indexOf("halleys_bundle")]

                    bilingHelper.verifyPurchase(context, "halleys_bundle", purchaseToken, originaljso, signatur)
                } else {
                    bilingHelper.setPurchaseStatus("halleys_bundle", null, false)
                }

            }
        }
    }
}
