// Stand-in for Google Mobile Ads (not served here): the leaderboard's ad, a plain View like AdView.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The real class derives from BaseAdView, not from AdView.
 */
public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
