/*
 * Stand-in for tv.huan.huanpay4.util.BigpadUtil (the Huan TV pay SDK, which can't be had): reads a
 * BigPad box's account entries. This device is no BigPad box, so every entry is empty.
 */
package tv.huan.huanpay4.util;

import android.content.Context;

public class BigpadUtil {
    public final String URI_DM = "dm";
    public final String URI_UNAME = "uname";
    public final String URI_UTK = "utk";
    public final String URI_APPID = "appid";
    public final String URI_APPKEY = "appkey";

    public String getBigpadInfo(Context context, String uri) {
        return "";
    }
}
