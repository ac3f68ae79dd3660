/*
 * Runs v through a small subclass whose view search lists a FrameLayout's direct WebView children
 * and which counts the sessions it makes. Each test sets options through the chain on ﻛ and calls
 * ﻛ(target, tag). It then checks the entries recorded in handedOn, the session count, and the
 * starts, views and id of the last session. Two WebViews built on the Robolectric application
 * serve as content, and target wraps any of them in a fresh FrameLayout.
 */
package com.ironsource.adqualitysdk.sdk.webtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VTest {
    /** The test's own tracker: a target's WebViews are its direct children. */
    static class Tracker extends v<FrameLayout> {
        /**
         * Counts calls to ﾒ, so a test can tell a reused session from a new one.
         */
        int sessions;
        /**
         * The session ﾒ made last; the tests read its starts, views and id.
         */
        ac session;

        Tracker() {
            super(new iq());
        }

        @Override
        p<WebView, FrameLayout> ｋ() {
            return new p<>();
        }

        @Override
        void ﻛ(FrameLayout target, List<WebView> views) {
            // Only direct children are scanned, so a WebView nested in a further layout would not
            // be listed.
            for (int i = 0; i < target.getChildCount(); i++) {
                if (target.getChildAt(i) instanceof WebView) views.add((WebView) target.getChildAt(i));
            }
        }

        @Override
        ac ﾒ() {
            sessions++;
            return session = new ac();
        }

        @Override
        View ｋ(FrameLayout target) {
            return target;
        }
    }

    private final WebView first = new WebView(RuntimeEnvironment.getApplication());
    private final WebView second = new WebView(RuntimeEnvironment.getApplication());

    /**
     * With no children the layout is empty, which the late-view test needs.
     */
    private static FrameLayout target(View... children) {
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        for (View child : children) layout.addView(child);
        return layout;
    }

    @Test
    public void aSessionIsSharedOrKeptPerTargetAndTheFirstViewIsHandedOn() {
        Tracker shared = new Tracker();
        // With only ﻛ(true) set, two different targets share one session that is started twice.
        // The first handedOn entry holds the WebView at index 1 and its target at index 2.
        shared.ﻛ.ﻛ(true);
        FrameLayout a = target(first);
        FrameLayout b = target(second);
        shared.ﻛ(a, "one");
        shared.ﻛ(b, "two");
        assertEquals(1, shared.sessions);
        assertEquals(2, shared.session.starts);
        assertSame(first, shared.handedOn.get(0)[1]);
        assertSame(a, shared.handedOn.get(0)[2]);
        // The provider and the tracker find the same view: it is kept once.
        assertEquals(Collections.singletonList(second), shared.session.views);

        Tracker perTarget = new Tracker();
        // Adding ﮐ(true) gives one session per target: a and b make two, and returning to a with a
        // new tag makes none.
        perTarget.ﻛ.ﻛ(true).ﮐ(true);
        perTarget.ﻛ(a, "one");
        perTarget.ﻛ(b, "two");
        perTarget.ﻛ(a, "three");
        assertEquals(2, perTarget.sessions);
    }

    @Test
    public void withoutViewSearchNullIsHandedOn() {
        Tracker tracker = new Tracker();
        tracker.ﻛ(target(first), "tag");
        // Without ﻛ(true) the entry's view slot is null, yet the tag still reaches the session as
        // its id.
        assertNull(tracker.handedOn.get(0)[1]);
        assertEquals("tag", tracker.session.id);
    }

    @Test
    public void viewsThatAppearLaterAreHandedOnOnceTheTargetLaysOut() {
        Tracker tracker = new Tracker();
        tracker.ﻛ.ﻛ(true);
        FrameLayout empty = target();
        tracker.ﻛ(empty, "tag");
        // Nothing is found while the target is empty; the WebView added later reaches the session
        // only once the target is laid out.
        assertNull(tracker.handedOn.get(0)[1]);
        empty.addView(first);
        empty.layout(0, 0, 100, 100);
        assertEquals(Collections.singletonList(first), tracker.session.views);
    }

    @Test
    public void runOnMainPostsTheHandOnToTheMainLooper() {
        Tracker tracker = new Tracker();
        // With ﱟ(true) nothing is recorded inline: handedOn stays empty until the main looper is
        // idled.
        tracker.ﻛ.ﻛ(true).ﱟ(true);
        tracker.ﻛ(target(first), "tag");
        assertTrue(tracker.handedOn.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, tracker.handedOn.get(0)[1]);
        assertEquals(Collections.singletonList(first), tracker.session.views);
    }
}
