/*
 * Groups shared constants in the companion object of a runtime-retained annotation that declares
 * no members of its own. Many values repeat across groups: 0 is pause, ACTION_VISIBLE, typeText,
 * auto and IRONSOURCE alike. So a value means something only when compared against constants from
 * the same group.
 */
package com.torvitix.utils.viewtypes

@Retention(AnnotationRetention.RUNTIME)
annotation class ViewType {
    companion object{
        /**
         * Text form of an action payload; its action code 0 equals ACTION_VISIBLE.
         */
        const val actionVisible = "{ action: 0 }"
        const val clicked = "5"
        const val close = "3"
        const val destroy = 2
        const val open = "2"
        const val pause = 0
        const val ready = "0"
        const val resume = 1
        const val success = "6"
        const val showFail = "4"
        const val fail = "1"
        const val requestActionVoiceRecover= 0
        const val requestResultNull= "null"
        const val indexCode = -1
        const val data = "params"
        const val typeText = 0
        const val typeLink = 1
        const val typeInstall = 2
        /**
         * Action codes skip 3 and 5, so the numbers are not a dense range.
         */
        const val ACTION_VISIBLE = 0
        const val ACTION_CHANGE_BG_COLOR = 1
        const val ACTION_OPEN_DIALOG = 2
        const val ACTION_AUDIO_RECOGNIZER_START = 4
        const val ACTION_CHANGE_NAV_PAGE = 6
        const val ACTION_HIDE_SPLASH = 7
        const val ACTION_SHOW_SPLASH = 8
        const val ACTION_TOGGLE_DNS = 9
        const val LAYOUT_FULLSCREEN_ACTIONBAR = 0
        const val LAYOUT_NORMAL_ACTIONBAR = 1
        /**
         * Android package names for the system WebView and Chrome.
         */
        const val wv = "com.google.android.webview"
        const val ch = "com.android.chrome"
        const val storeCache = "storeCache_0"
        const val htmlStorage = "htmlStorage"
        //-----screenOrientation
        const val auto = 0
        const val landscape = 1
        const val portrait = 2
        //-----ads
        const val ADMOB = 1
        const val IRONSOURCE = 0
    }
}
