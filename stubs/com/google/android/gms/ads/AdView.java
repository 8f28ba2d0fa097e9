// Stand-in for Google Mobile Ads (not served here): a plain View that keeps the last request it
// was given, so a test can see that an ad was asked for. It shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the real AdView, no ad size or ad unit ID must be set first.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
