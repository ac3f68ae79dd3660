// Stand-in for the ironSource ad-quality SDK (not served by any registry): the main thread's handler.
package com.ironsource.adqualitysdk.sdk.webtracking;

import android.os.Handler;
import android.os.Looper;

public final class q {
    private q() {}

    public static Handler ﻛ() {
        return new Handler(Looper.getMainLooper());
    }
}
