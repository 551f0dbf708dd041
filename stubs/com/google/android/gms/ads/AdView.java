// Stand-in for the Google Mobile Ads SDK, which no registry here serves: shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        // Only reserves the height, in pixels, whereas the SDK loads ads.
        setMinimumHeight(adSize.getHeight());
    }

    public void loadAd(AdRequest request) {
    }
}
