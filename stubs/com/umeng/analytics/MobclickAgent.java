// Stand-in for the analytics SDK, which no registry here serves: it sends nothing anywhere.
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { MANUAL }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
