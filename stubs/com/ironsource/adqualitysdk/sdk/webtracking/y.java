// Stand-in for the ironSource ad-quality SDK (not served by any registry): the tracker base that v
// extends. It keeps each hand-on, so the work of a tracker can be seen.
package com.ironsource.adqualitysdk.sdk.webtracking;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class y {
    /** Each hand-on as {payload, view or session id, target}, in order. */
    public final List<Object[]> handedOn = new ArrayList<>();

    public void ﻛ(JSONObject payload, Object webView, Object target) {
        handedOn.add(new Object[] {payload, webView, target});
    }

    void ﻛ(JSONObject payload, WebView webView, Object target) {
        handedOn.add(new Object[] {payload, webView, target});
    }

    void ｋ(JSONObject payload, WebView webView, Object target) {
        handedOn.add(new Object[] {payload, webView, target});
    }

    void ﻐ(JSONObject payload, String sessionId, Object target) {
        handedOn.add(new Object[] {payload, sessionId, target});
    }

    protected abstract String ﻛ(Object target);
}
