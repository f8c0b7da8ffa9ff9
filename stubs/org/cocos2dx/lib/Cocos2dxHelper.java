// Stand-in for the cocos2d-x engine's Cocos2dxHelper: only the writable path that the game uses.
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

    private static String sFileDirectory;

    public static void init(Context context) {
        sFileDirectory = context.getFilesDir().getAbsolutePath();
    }

    public static String getCocos2dxWritablePath() {
        return sFileDirectory;
    }
}
