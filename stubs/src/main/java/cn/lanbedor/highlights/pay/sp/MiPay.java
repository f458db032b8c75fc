/*
 * Stand-in for MiPay, the channel to the vendor's TV billing SDK for Platconst.platform_mi (小米),
 * which can't be had: billing is not rebuilt. pay() answers unpaid through the callback it was
 * given: onPayError(message).
 */
package cn.lanbedor.highlights.pay.sp;

import android.content.Context;

import cn.lanbedor.highlights.pay.PayUtils;

public class MiPay implements SpPay {
    private PayUtils.OnPayCallback onPayCallback;

    public MiPay(Context context, String order, String desc, String price, PayUtils.OnPayCallback onPayCallback) {
        this.onPayCallback = onPayCallback;
    }

    @Override
    public void pay() {
        onPayCallback.onPayError("支付失败");
    }
}
