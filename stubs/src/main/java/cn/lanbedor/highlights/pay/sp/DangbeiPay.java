/*
 * Stand-in for DangbeiPay, the channel to the vendor's TV billing SDK for Platconst.platform_dangbei
 * (当贝市场) and platform_pptv, which can't be had: billing is not rebuilt. pay() answers unpaid
 * the way the SDK's pay activity would on finishing: PayActivity.onActivityResult gets, on the
 * main looper, request code DANGBEI_REQUEST_PAY_CASH_CODE, RESULT_OK and "back" = 2 (failed).
 */
package cn.lanbedor.highlights.pay.sp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.lanbedor.highlights.pay.PayActivity;
import cn.lanbedor.highlights.pay.PayUtils;

public class DangbeiPay implements SpPay {
    private Activity activity;

    public DangbeiPay(Activity activity, int lid, String order, String desc, String price) {
        this.activity = activity;
    }

    @Override
    public void pay() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("back", 2);
                ((PayActivity) activity).onActivityResult(PayUtils.DANGBEI_REQUEST_PAY_CASH_CODE, Activity.RESULT_OK, data);
            }
        });
    }
}
