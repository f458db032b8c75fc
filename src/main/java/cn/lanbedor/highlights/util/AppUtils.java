/*
 * Static helpers: one reads a string meta-data value from the app's manifest, the other sends a
 * GET through OkHttpUtils.
 */
package cn.lanbedor.highlights.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.lanbedor.highlights.util.OkhttpUtils.OkHttpUtils;
import cn.lanbedor.highlights.util.OkhttpUtils.callback.StringCallback;

public class AppUtils {

    /**
     * 获取App元数据节点
     * @param context 上下文
     * @param key 参数名
     * @return
     */
    public static String getAppMetaData(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        String resultData = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.
                        getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        // Bundle.getString returns null when the key holds a non-string value,
                        // such as meta-data declared as an integer, so that case also yields null.
                        resultData = applicationInfo.metaData.getString(key);
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return resultData;
    }


    public static void httpOkGet(String url, StringCallback stringCallback){
        // The response or error reaches the caller only through stringCallback; nothing is
        // returned here.
        OkHttpUtils.get().url(url).build().execute(stringCallback);
    }


}
