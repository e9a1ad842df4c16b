// Stand-in for the anjlab in-app billing library (not the real library): nothing can
// be bought; every product reads as unpaid unless a test marks it purchased.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
    }

    private static final Set<String> purchased = new HashSet<>();

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
    }

    /**
     * Test hook only: lets a test mark a product as purchased (or not).
     * Nothing else in this stand-in ever adds to the purchased set.
     */
    public static void setPurchasedForTest(String productId, boolean isPurchased) {
        synchronized (purchased) {
            if (isPurchased) {
                purchased.add(productId);
            } else {
                purchased.remove(productId);
            }
        }
    }

    public boolean isPurchased(String productId) {
        synchronized (purchased) {
            return purchased.contains(productId);
        }
    }

    public boolean purchase(Activity activity, String productId) {
        // No store here: nothing is bought.
        return false;
    }

    public void release() {
    }
}
