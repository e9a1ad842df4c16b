// Stand-in for AdMob (not the real library): no ad SDK is started.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        // Nothing to set up: no ad ever loads in this stand-in.
    }
}
