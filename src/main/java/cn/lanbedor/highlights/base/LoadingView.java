/*
 * Draws a splash screen with sprites. start() loads the background and a badge image, then
 * switches straight into the running state. That state places the background, the badge on one
 * platform only, two contact text lines and a corner label with the SDK level and app version
 * name.
 */
package cn.lanbedor.highlights.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.sprite.TextSprite;
import cn.lanbedor.highlights.constant.Constants;

import java.util.HashMap;

//加载logo界面
public class LoadingView extends SpriteView {

    String TAG = LoadingView.class.getSimpleName();


    public LoadingView(Context context) {
        super(context);

    }

    @Override
    public void start() {
        super.start();

        HashMap<String, Integer> map = new HashMap<>();
        map.put("main_bg", R.drawable.loadingbg);
        loadSingleImagesFromIds(map, true, false);

        // The same map is reused, so this second load requests the background again along with the
        // badge.
        map.put("dangbei",R.drawable.dangbei);
        loadSingleImagesFromIds(map,true,false);

        startWhenBitmapsReady();
        setFocusableInTouchMode(true);
    }

    private void startWhenBitmapsReady() {
        // 进入循环状态
        status = STATUS_GAME_STARTED;

        addSprite("main_bg", 0f, 0f, false);

        // The badge sprite is added only when the platform constant matches this value.
        if (Constants.platform.equals("ipvqt19")){
            addSprite("dangbei",2,1010f,620f,false);
        }

        TextSprite textSprite = addTextSprite("客服QQ: 123456789", 3, 40, 630, false, 20, 500);
        textSprite.fontColor = Color.parseColor("#260d0d");

        TextSprite textSprite1 = addTextSprite("客服电话: 021-55501234", 4, 40, 670, false, 20, 500);
        textSprite1.fontColor = Color.parseColor("#260d0d");

        int sdkVersion = android.os.Build.VERSION.SDK_INT;

        // If the package lookup fails, versionName stays null and the label reads like "29 null".
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextSprite textSprite2 = addTextSprite(sdkVersion+" "+versionName, 5, 1130, 50, true, 20, 300);
        textSprite2.fontColor = Color.parseColor("#260d0d");

    }
}
