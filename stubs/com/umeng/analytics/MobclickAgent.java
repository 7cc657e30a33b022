// Stand-in for the analytics SDK, which no registry serves: it sends nothing.
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { MANUAL }

    /**
     * Empty body: nothing is set, unlike the SDK, which applies the given page mode.
     */
    public static void setPageCollectionMode(PageMode mode) {
    }
}
