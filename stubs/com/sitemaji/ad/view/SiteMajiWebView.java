// Stand-in for the Sitemaji ad SDK, which no registry here serves: shows no ad.
package com.sitemaji.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SiteMajiWebView extends View {
    public enum MODEL { M320x50, M300x250 }

    public SiteMajiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void run(MODEL model) {
    }
}
