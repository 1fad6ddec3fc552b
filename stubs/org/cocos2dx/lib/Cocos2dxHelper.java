// Stand-in for the Cocos2d-x engine's Cocos2dxHelper, not the real engine.
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.View;

/**
 * Applies or clears immersive fullscreen on the engine activity's window.
 */
public class Cocos2dxHelper {

    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void useFullscreen(boolean use) {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(use ? flags | FULLSCREEN_FLAGS : flags & ~FULLSCREEN_FLAGS);
    }
}
