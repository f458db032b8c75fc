/*
 * Stand-in for tv.huan.huanpay4.HuanPayView (the Huan TV pay SDK, which can't be had): billing is
 * not rebuilt. load() answers unpaid: it hands the activity's caller RESULT_OK with "state" 0,
 * which PayActivity reads as cancelled, and closes the activity.
 */
package tv.huan.huanpay4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

import tv.huan.huanpay4.been.PayInfo;

public class HuanPayView extends WebView {

    public HuanPayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(Activity activity, PayInfo payInfo) {
        Intent data = new Intent();
        data.putExtra("state", 0);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
