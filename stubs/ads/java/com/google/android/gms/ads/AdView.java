/*
 * Ad SDK stand-in (the SDK is not served to this build): only the members that the activity
 * calls. No network, nothing drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner made from the layout: it keeps the layout's adUnitId and takes load requests. */
public class AdView extends View {
    private String adUnitId;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("adUnitId")) {
                adUnitId = attrs.getAttributeValue(i);
            }
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Does nothing here; the SDK fetches and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
