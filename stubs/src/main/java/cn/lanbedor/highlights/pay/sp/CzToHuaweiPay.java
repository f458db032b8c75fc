/*
 * Stand-in for CzToHuaweiPay, the channel to the vendor's TV billing SDK for Platconst.platform_huawei (华为),
 * which can't be had: billing is not rebuilt. pay() answers unpaid through the callback it was
 * given: onPayError(message).
 */
package cn.lanbedor.highlights.pay.sp;

import android.app.Activity;

import cn.lanbedor.highlights.pay.PayUtils;

public class CzToHuaweiPay implements SpPay {
    private PayUtils.OnPayCallback onPayCallback;

    public CzToHuaweiPay(Activity activity, String order, String desc, String price, PayUtils.OnPayCallback onPayCallback) {
        this.onPayCallback = onPayCallback;
    }

    @Override
    public void pay() {
        onPayCallback.onPayError("支付失败");
    }
}
