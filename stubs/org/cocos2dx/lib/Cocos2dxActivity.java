// Stand-in for the cocos2d-x engine's Cocos2dxActivity: it loads the game's native library and
// queues work for the native half. There is no GL thread here; the main looper serves as one.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class Cocos2dxActivity extends Activity {

    private static final String TAG = "cocos2d-x";

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String libName = info.metaData.getString("android.app.lib_name");
            System.loadLibrary(libName);
            Log.d(TAG, "Loaded native library " + libName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("No android.app.lib_name meta-data", e);
        }
    }

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
