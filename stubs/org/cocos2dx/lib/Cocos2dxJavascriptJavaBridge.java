// Stand-in for the Cocos2d-x engine's bridge into JavaScript: there is no JS engine here, so the
// script is logged, to show what JS would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
