/*
 * Starts a payment in a HuanPayView from order details passed as Intent extras. onCreate copies
 * the string extras into a PayInfo. The int extra "huan" then picks how the account and validation
 * fields are filled: 1 uses the device model and a UUID, 2 uses BigpadUtil lookups, and 0 or any
 * other value leaves them unset. The filled PayInfo goes to webView.load, and a back press while
 * the view is visible is routed to it.
 */
package cn.lanbedor.highlights.pay.sp.spactivity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.util.DeviceUtils;

import tv.huan.huanpay4.HuanPayView;
import tv.huan.huanpay4.been.PayInfo;
import tv.huan.huanpay4.util.BigpadUtil;

public class HuanPayActivity extends Activity {
    HuanPayView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huan_pay);
        webView = (HuanPayView) findViewById(R.id.webview);
        PayInfo payInfo = new PayInfo();
        // getStringExtra yields null for any extra the caller did not put, so missing order fields
        // reach PayInfo as null.
        payInfo.appSerialNo = getIntent().getStringExtra("appSerialNo");
        payInfo.appPayKey = getIntent().getStringExtra("appPayKey");
        payInfo.productName = getIntent().getStringExtra("productName");
        payInfo.productCount = getIntent().getStringExtra("productCount");
        payInfo.productPrice = getIntent().getStringExtra("productPrice");
        payInfo.extension = getIntent().getStringExtra("extension");
        payInfo.noticeUrl = getIntent().getStringExtra("noticeUrl");
        payInfo.signType = getIntent().getStringExtra("signType");

        // Defaults to 0 when the extra is absent, which leaves the validation fields below unset.
        int payActivityIntentType = getIntent().getIntExtra("huan", 0);
        // Only logs the chosen type; the fields that depend on it are set in the if-chain after
        // it.
        switch (payActivityIntentType) {
            case 0:
                Log.d(HuanPayActivity.class.getSimpleName(), "huan用户 pay type=" + payActivityIntentType);
                break;
            case 1:
                Log.d(HuanPayActivity.class.getSimpleName(), "非huan用户 pay type=" + payActivityIntentType);
                break;
            case 2:
                Log.d(HuanPayActivity.class.getSimpleName(), "BigPad pay type=" + payActivityIntentType);
                break;
            default:
                Log.d(HuanPayActivity.class.getSimpleName(), "pay type=" + payActivityIntentType);
                break;
        }

        if (payActivityIntentType == 1){//非huan的盒子用户
            payInfo.validateType = "HUANTEST";
            payInfo.termUnitParam = Build.MODEL;
            // accountID is "HL_" plus the DeviceUtils UUID, and validateParam repeats it
            // unchanged.
            payInfo.accountID = "HL_" + DeviceUtils.getInstance().runCheckUUID(this);
            payInfo.validateParam = payInfo.accountID;
        } else if (payActivityIntentType ==2){//bigpad用户
            BigpadUtil bigpadUtil = new BigpadUtil();
            payInfo.validateType = "BIGPAD";
            payInfo.termUnitParam = bigpadUtil.getBigpadInfo(HuanPayActivity.this,bigpadUtil.URI_DM);
            payInfo.accountID = bigpadUtil.getBigpadInfo(HuanPayActivity.this,bigpadUtil.URI_UNAME);
            // validateParam joins four BigpadUtil lookups with "|" in a fixed order: UNAME, UTK,
            // APPID, APPKEY. UNAME is fetched again here rather than reusing accountID.
            payInfo.validateParam = bigpadUtil.getBigpadInfo(HuanPayActivity.this,bigpadUtil.URI_UNAME)+ "|" +
                    bigpadUtil.getBigpadInfo(HuanPayActivity.this,bigpadUtil.URI_UTK) + "|" +
                    bigpadUtil.getBigpadInfo(HuanPayActivity.this,bigpadUtil.URI_APPID) + "|" +
                    bigpadUtil.getBigpadInfo(HuanPayActivity.this,bigpadUtil.URI_APPKEY);
        }

        webView.load(this, payInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Only a back press while the view is visible is intercepted. Returning true consumes
            // it so the activity is not finished, and a javascript: URL calling onKeyBack is
            // loaded into the view instead.
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.getVisibility() == View.VISIBLE) {
                webView.loadUrl("javascript:onKeyBack()");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the key is reported unhandled and super.onKeyDown is skipped.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
