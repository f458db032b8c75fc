/*
 * Stand-in for JianGuoPay, the channel to the vendor's TV billing SDK for
 * Platconst.platform_jianguo, which can't be had: billing is not rebuilt. pay() answers unpaid
 * the way the SDK's pay activity would on closing without paying: PayActivity.onActivityResult
 * gets, on the main looper, request code 76 and RESULT_CANCELED (failed).
 */
package cn.lanbedor.highlights.pay.sp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.lanbedor.highlights.pay.PayActivity;

public class JianGuoPay implements SpPay {
    private Activity activity;

    public JianGuoPay(Activity activity, String order, String desc, String price, String session) {
        this.activity = activity;
    }

    @Override
    public void pay() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((PayActivity) activity).onActivityResult(76, Activity.RESULT_CANCELED, null);
            }
        });
    }
}
