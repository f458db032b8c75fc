/*
 * Stand-in for AliPay, the channel to the vendor's TV billing SDK for Platconst.platform_ali,
 * which can't be had: billing is not rebuilt. pay() answers unpaid through the callback it was
 * given: onPayError(message).
 */
package cn.lanbedor.highlights.pay.sp;

import android.content.Context;

import cn.lanbedor.highlights.pay.PayUtils;

public class AliPay implements SpPay {
    private PayUtils.OnPayCallback onPayCallback;

    public AliPay(Context context, String order, int lid, String desc, String price, PayUtils.OnPayCallback onPayCallback) {
        this.onPayCallback = onPayCallback;
    }

    @Override
    public void pay() {
        onPayCallback.onPayError("支付失败");
    }
}
