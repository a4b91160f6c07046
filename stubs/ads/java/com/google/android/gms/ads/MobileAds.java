/*
 * Ad SDK stand-in (the SDK is not served to this build): only the members that the activity
 * calls. No network, nothing drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once; the SDK calls after setup.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
