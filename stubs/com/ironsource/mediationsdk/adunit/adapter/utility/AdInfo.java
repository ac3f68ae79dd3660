// Stand-in for ironSource's ad description (SDK not served by any registry): an ad that a test
// hands to the IronSource stand-in, clicked or not when shown.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    public final boolean clicked;

    public AdInfo(boolean clicked) {
        this.clicked = clicked;
    }
}
