// Stand-in for the ironSource ad-quality SDK (not served by any registry): merges WebView lists.
package com.ironsource.adqualitysdk.sdk.webtracking;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class jp_2 {
    private jp_2() {}

    /** Both lists in order, each view once. */
    public static List<WebView> ﻛ(List<WebView> first, List<WebView> second) {
        LinkedHashSet<WebView> merged = new LinkedHashSet<>(first);
        merged.addAll(second);
        return new ArrayList<>(merged);
    }
}
