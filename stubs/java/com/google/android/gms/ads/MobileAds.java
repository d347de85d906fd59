// Stand-in for Google Play services' ads (MobileAds): an ad service, not rebuilt; no ads are served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
