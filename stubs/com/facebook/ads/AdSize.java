// Stand-in for the Facebook Audience Network SDK, which no registry here serves: shows no ad.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50, BANNER_320_50, RECTANGLE_HEIGHT_250
}
