// Stand-in for the analytics SDK, which no registry serves: it sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    /**
     * Empty body: no SDK initialization happens, and every argument is ignored.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
