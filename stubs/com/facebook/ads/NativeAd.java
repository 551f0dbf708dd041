// Stand-in for the Facebook Audience Network SDK, which no registry here serves: shows no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Getters give fixed empty text or null, while the SDK's return the loaded ad's content.
 */
public class NativeAd implements Ad {
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd() {
    }

    public String getAdTitle() {
        return "";
    }

    public Object getAdCoverImage() {
        return null;
    }

    public Object getAdIcon() {
        return null;
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public String getAdBody() {
        return "";
    }

    public Object getAdStarRating() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }
}
