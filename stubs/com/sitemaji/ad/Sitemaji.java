// Stand-in for the Sitemaji ad SDK, which no registry here serves: shows no ad.
package com.sitemaji.ad;

public class Sitemaji {
    private static final Sitemaji instance = new Sitemaji();

    public static Sitemaji getInstance() {
        return instance;
    }

    public void init(String id) {
    }
}
