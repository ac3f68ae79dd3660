// Stand-in for Unity Ads' client properties (SDK not served by any registry): gives the running
// application's context.
package com.unity3d.services.core.properties;

import android.app.ActivityThread;
import android.content.Context;

public final class ClientProperties {
    private ClientProperties() {}

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
