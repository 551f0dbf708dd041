// Stand-in for the Facebook Audience Network SDK, which no registry here serves: shows no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Does nothing here, whereas the SDK fetches an ad.
     */
    public void loadAd() {
    }
}
