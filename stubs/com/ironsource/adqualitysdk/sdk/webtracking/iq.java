// Stand-in for the ironSource ad-quality SDK (not served by any registry): finds the WebViews inside a
// target view.
package com.ironsource.adqualitysdk.sdk.webtracking;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class iq {
    public List<WebView> ｋ(Object target) {
        List<WebView> found = new ArrayList<>();
        if (target instanceof View) collect((View) target, found);
        return found;
    }

    private static void collect(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }
}
