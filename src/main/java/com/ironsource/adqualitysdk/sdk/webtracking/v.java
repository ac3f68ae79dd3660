package com.ironsource.adqualitysdk.sdk.webtracking;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Base for tracking WebViews inside a target of type T. A session (ac) is kept either per target
 * or shared by all targets, depending on the perTarget flag in the config ﻛ.
 */
public abstract class v<T> extends y {
    /**
     * Per-target sessions, used only when ﻛ.perTarget is set. Weak keys let an entry drop once its
     * target is no longer referenced elsewhere.
     */
    private Map<T, ac> sessionsByTarget = new WeakHashMap<>();
    v<T>.e ﻛ = new e();
    /**
     * Single shared session, used when ﻛ.perTarget is off. It is created lazily on the first call
     * to ｋ(JSONObject, T, String).
     */
    private ac sharedSession;
    private iq viewProvider;
    
    final void ﻐ(iq viewProvider) {
        this.viewProvider = viewProvider;
    }
    
    final void ｋ(v<T>.e config) {
        this.ﻛ = config;
    }
    
    public v(iq viewProvider) {
        this.viewProvider = viewProvider;
    }
    
    @Override
    public final void ﻛ(JSONObject payload, Object webView, Object target) {
        super.ｋ(payload, (WebView) webView, (T) target);
    }
    
    public class e {
        private String url;
        private List<String> patterns;
        private boolean checkVisibility;
        boolean ﮐ;
        private boolean includeViews;
        private boolean trackLayout;
        private boolean perTarget;
        private boolean addHashId;
        private boolean requireUrl;
        private boolean runOnMain;
        
        protected List<String> ｋ = new ArrayList<>();
        
        
        public final e ﾒ(String url) {
            this.url = url;
            return this;
        }
        
        public final e ﻐ(List<String> patterns) {
            this.patterns = patterns;
            return this;
        }
        
        public final e ﾒ(boolean addHashId) {
            this.addHashId = addHashId;
            return this;
        }
        
        public final e ｋ(boolean requireUrl) {
            this.requireUrl = requireUrl;
            return this;
        }
        
        public final e ﾇ(boolean waitForLayout) {
            this.ﮐ = waitForLayout;
            return this;
        }
        
        public final e ﻛ(boolean includeViews) {
            this.includeViews = includeViews;
            return this;
        }
        
        public final e ﻐ(boolean checkVisibility) {
            this.checkVisibility = checkVisibility;
            return this;
        }
        
        public final e ﱡ(boolean trackLayout) {
            this.trackLayout = trackLayout;
            return this;
        }
        
        public final e ﮐ(boolean perTarget) {
            this.perTarget = perTarget;
            return this;
        }
        
        public final e ﱟ(boolean runOnMain) {
            this.runOnMain = runOnMain;
            return this;
        }
        
        /**
         * A null list is ignored, so the previous keys stay in place.
         */
        public final e ｋ(List<String> keys) {
            if (keys != null) {
                this.ｋ = keys;
            }
            return this;
        }
        
    }
    
    void ﻛ(T target, String tag) {
        ｋ(new JSONObject(), target, tag);
    }
    
    final void ｋ(JSONObject payload, final T target, final String tag) {
        // True only when ﻛ.requireUrl is set and the URL ﻛ.url is neither null nor empty.
        boolean requireUrl = ﻛ.requireUrl && !TextUtils.isEmpty(ﻛ.url);
        ac session = ﻛ.perTarget ? sessionsByTarget.get(target) : sharedSession;
        
        // The session is stored before ﾒ(ｋ()) runs, so later lookups for this target find the same
        // instance.
        if (session == null) {
            session = ﾒ();
            if (ﻛ.perTarget) {
                sessionsByTarget.put(target, session);
            } else {
                sharedSession = session;
            }
            session.ﾒ(ｋ());
        }
        
        session.ﻐ();
        session.ﾇ(ﻛ.url, ﻛ.patterns, requireUrl, ﻛ.checkVisibility, ﻛ.trackLayout);
        session.ﻛ(tag);
        
        // With includeViews off, no WebView search is done and a null view is passed on.
        if (!ﻛ.includeViews) {
            super.ﻛ(payload, null, target);
            return;
        }
        
        
        List<WebView> webViews = new ArrayList<>();
        ﻛ(target, webViews);
        
        List<WebView> viewsFromContainers =
                viewProvider != null ? viewProvider.ｋ(target) : new ArrayList<WebView>();
        final List<WebView> mergedViews = jp_2.ﻛ(webViews, viewsFromContainers);
        
        
        // Listens for layout changes when nothing was found yet, or always when ﮐ is set. The
        // listener removes itself after the first non-empty search. Until then, every call adds
        // another listener.
        if (mergedViews.isEmpty() || ﻛ.ﮐ) {
            View view = ｋ(target);
            if (view != null) {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View changed, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        List<WebView> found = new ArrayList<>();
                        ﻛ(target, found);
                        if (!found.isEmpty()) {
                            changed.removeOnLayoutChangeListener(this);
                            ｋ(target, found);
                        }
                    }
                });
            }
            
            // With no views found, processing goes on with a null view. Views found later are only
            // attached by the listener.
            if (mergedViews.isEmpty()) {
                super.ﻛ(payload, null, target);
                return;
            }
        }
        
        // Only the first merged view is passed on. The list is non-empty here because of the
        // return above. With runOnMain set, the work is posted through q.ﻛ() rather than run
        // inline.
        if (!ﻛ.runOnMain) {
            ｋ(target, mergedViews);
            super.ﻛ(payload, mergedViews.get(0), target);
        } else {
            q.ﻛ().post(new Runnable() {
                @Override
                public void run() {
                    ｋ(target, mergedViews);
                    ﻛ(payload, mergedViews.get(0), target);
                }
            });
        }
    }
    
    /**
     * Precondition: ｋ(JSONObject, T, String) has already created the session for this target.
     * Otherwise trackingSession is null and this throws.
     */
    void ﾇ(final T target) {
        ac trackingSession = ﻛ.perTarget ? sessionsByTarget.get(target) : sharedSession;
        ﻐ(new JSONObject(), trackingSession.ﾇ(), target);
    }
    
    private void ｋ(final T target, final List<WebView> views) {
        ac trackingSession = ﻛ.perTarget ? sessionsByTarget.get(target) : sharedSession;
        
        trackingSession.ﻐ(views);
        
        // The hash id is the first view's hashCode in lowercase hex, for example 255 gives "ff".
        if (ﻛ.addHashId) {
            trackingSession.ﻛ(Integer.toHexString(views.get(0).hashCode()));
        }
    }
    
    @Override
    protected final String ﻛ(final Object target) {
        ac trackingSession = ﻛ.perTarget ? sessionsByTarget.get(target) : sharedSession;
        return trackingSession.ﻛ(target);
    }
    
    abstract p<WebView, T> ｋ();
    
    abstract void ﻛ(final T target, final List<WebView> views);
    
    abstract ac ﾒ();
    
    /**
     * Get view for watching layout.
     */
    abstract View ｋ(final T target);
    
    
}
