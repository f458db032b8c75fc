/*
 * Starts a payment by opening HuanPayActivity for result, with the order number, product
 * description, price, lid and fixed merchant fields in the intent extras; the outcome reaches the
 * calling activity's onActivityResult.
 */
package cn.lanbedor.highlights.pay.sp;

import android.app.Activity;
import android.content.Intent;

import cn.lanbedor.highlights.pay.PayUtils;
import cn.lanbedor.highlights.pay.sp.spactivity.HuanPayActivity;

/**
 * 幻网支付：打开 HuanPayActivity，结果回到 PayActivity.onActivityResult
 */
public class HuanPay implements SpPay {
    // 幻网分配的商户信息（未提供）
    private static final String APP_PAY_KEY = "YOUR_HUAN_APP_PAY_KEY";
    private static final String NOTICE_URL = "YOUR_HUAN_NOTICE_URL";
    /**
     * Sent as the signType extra exactly as written.
     */
    private static final String SIGN_TYPE = "md5";

    private Activity activity;
    private int lid;
    private String order;
    private String desc;
    private String price;

    public HuanPay(Activity activity, int lid, String order, String desc, String price) {
        this.activity = activity;
        this.lid = lid;
        this.order = order;
        this.desc = desc;
        this.price = price;
    }

    @Override
    public void pay() {
        Intent intent = new Intent(activity, HuanPayActivity.class);
        intent.putExtra("appSerialNo", order);
        intent.putExtra("appPayKey", APP_PAY_KEY);
        intent.putExtra("productName", desc);
        // Each payment is for a single unit at the given price.
        intent.putExtra("productCount", "1");
        intent.putExtra("productPrice", price);
        // The lid travels as text in extension, the only extra that carries it.
        intent.putExtra("extension", String.valueOf(lid));
        intent.putExtra("noticeUrl", NOTICE_URL);
        intent.putExtra("signType", SIGN_TYPE);
        intent.putExtra("huan", 0);    // huan用户
        // The request code lets onActivityResult tell this payment's result from other results.
        activity.startActivityForResult(intent, PayUtils.HUANWANG_REQUEST_PAY_CASH_CODE);
    }
}
