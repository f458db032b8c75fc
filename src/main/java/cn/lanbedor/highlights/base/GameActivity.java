/*
 * A full-screen base activity that records in Global whether the device has little memory and how
 * the screen scales against a 1280x720 layout. Lifecycle events are forwarded to gameView whenever
 * one is set. Back press releases the view's media and destroys it.
 */
package cn.lanbedor.highlights.base;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class GameActivity extends AppCompatActivity {
    // views declarations
    public SpriteView gameView;
    public String TAG = getClass().getSimpleName();
    public int scrW, scrH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Global.lowMemory = false;
        // maxMemory is in bytes and is converted to MB here, while getLargeMemoryClass already
        // reports MB. For example, 268435456 bytes gives 256.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long largeMemory = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
        Log.i(TAG, "max memory:" + maxMemory + " MB");
        Log.i(TAG, "large memory:" + largeMemory + " MB");
        // 内存小于80M时视为低内存设备
        if (maxMemory < 80 || largeMemory < 80) {
            Global.lowMemory = true;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int longWidth = 1280;
        int shortWidth = 720;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        scrW = dm.widthPixels;
        scrH = dm.heightPixels;

        // The scale factors are measured against 1280x720. A 1920x1080 screen gives 1.5 on both
        // axes, and the two differ whenever the aspect ratio is not 16:9.
        Global.g_sx_rate = scrW / (float) longWidth;
        Global.g_sy_rate = scrH / (float) shortWidth;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The view is destroyed after super.onBackPressed. Nulling it keeps later onPause and
        // onResume calls from reaching the destroyed view.
        if (gameView != null) {
            gameView.releaseMediaPlayer();
            gameView.destroy();
            gameView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gameView != null) {
            gameView.resume();
            gameView.invalidate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gameView != null) {
            gameView.pause();
            gameView.invalidate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
