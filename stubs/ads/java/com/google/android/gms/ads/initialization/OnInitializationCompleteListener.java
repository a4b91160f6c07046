/*
 * Ad SDK stand-in (the SDK is not served to this build): only the members that the activity
 * calls. No network, nothing drawn.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
