// Stand-in for the unserved Play Billing Library (com.android.billingclient.api, v3 API): only the
// members this app calls. See BillingClient.java for how it plays the Play billing service.
package com.android.billingclient.api;

import java.util.Locale;

/** A product as the stand-in service knows it: every field is made from the SKU id. */
public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** "unlock_5_modules_limit" reads "Unlock 5 modules limit". */
    public String getTitle() {
        String words = sku.replace('_', ' ').trim();
        return words.isEmpty() ? sku : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    public String getDescription() {
        return "In-app product \"" + sku + "\"";
    }

    /** A price from 0.99 to 4.99 euro, picked by the SKU id. */
    public String getPrice() {
        return String.format(Locale.US, "€%d.99", Math.floorMod(sku.hashCode(), 5));
    }
}
