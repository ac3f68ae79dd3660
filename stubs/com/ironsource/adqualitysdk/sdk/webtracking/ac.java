// Stand-in for the ironSource ad-quality SDK (not served by any registry): a tracking session. It keeps
// what the tracker hands it.
package com.ironsource.adqualitysdk.sdk.webtracking;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class ac {
    public p<?, ?> owner;
    public int starts;
    public String url;
    public List<String> patterns;
    public boolean requireUrl;
    public boolean checkVisibility;
    public boolean trackLayout;
    public String id;
    public List<WebView> views = new ArrayList<>();

    public void ﾒ(p<?, ?> owner) {
        this.owner = owner;
    }

    public void ﻐ() {
        starts++;
    }

    public void ﾇ(String url, List<String> patterns, boolean requireUrl, boolean checkVisibility, boolean trackLayout) {
        this.url = url;
        this.patterns = patterns;
        this.requireUrl = requireUrl;
        this.checkVisibility = checkVisibility;
        this.trackLayout = trackLayout;
    }

    public void ﻛ(String id) {
        this.id = id;
    }

    public String ﾇ() {
        return id;
    }

    public void ﻐ(List<WebView> views) {
        this.views = views;
    }

    public String ﻛ(Object target) {
        return id;
    }
}
