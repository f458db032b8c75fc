/*
 * Stand-in for DamaiPay, the channel to the vendor's TV billing SDK for Platconst.platform_js,
 * which can't be had: billing is not rebuilt. pay() answers unpaid the way the SDK's pay
 * activity would on closing without a result: PayActivity.onActivityResult gets, on the main
 * looper, request code DAMAI_REQUEST_PAY_CASH_CODE, RESULT_CANCELED and no data (failed).
 */
package cn.lanbedor.highlights.pay.sp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.lanbedor.highlights.pay.PayActivity;
import cn.lanbedor.highlights.pay.PayUtils;

public class DamaiPay implements SpPay {
    private Context context;

    public DamaiPay(Context context, String order, String desc, String price) {
        this.context = context;
    }

    @Override
    public void pay() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((PayActivity) context).onActivityResult(PayUtils.DAMAI_REQUEST_PAY_CASH_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }
}
