/*
 * Turns a payment request string into order, description and price, then asks a server which
 * payment provider to use and starts that provider. A Builder fills in the context, activity,
 * callback, data, lid and session before pay is called. pay parses the data fields, shows an error
 * toast if any of the three is missing, and otherwise sends a GET request. The response string is
 * mapped to a numeric type and then to an SpPay implementation, or to OnPayCallback.onLanbedorPay.
 * The request-code constants are what PayActivity matches in onActivityResult to route results
 * back.
 */
package cn.lanbedor.highlights.pay;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.constant.Constants;
import cn.lanbedor.highlights.pay.sp.AliPay;
import cn.lanbedor.highlights.pay.sp.CzToHuaweiPay;
import cn.lanbedor.highlights.pay.sp.DamaiPay;
import cn.lanbedor.highlights.pay.sp.DangbeiPay;
import cn.lanbedor.highlights.pay.sp.HisensePay;
import cn.lanbedor.highlights.pay.sp.HuanPay;
import cn.lanbedor.highlights.pay.sp.JianGuoPay;
import cn.lanbedor.highlights.pay.sp.KukaiPay;
import cn.lanbedor.highlights.pay.sp.LenovoPay;
import cn.lanbedor.highlights.pay.sp.MiPay;
import cn.lanbedor.highlights.pay.sp.SofaPay;
import cn.lanbedor.highlights.pay.sp.SpPay;
import cn.lanbedor.highlights.util.OkhttpUtils.OkHttpUtils;
import cn.lanbedor.highlights.util.OkhttpUtils.callback.StringCallback;

import okhttp3.Call;

public class PayUtils {

    /**
     * PayActivity compares these codes in an if/else chain that also checks the literal 76. The
     * values must stay distinct, or a result would go to the wrong branch.
     */
    public static final int DAMAI_REQUEST_PAY_CASH_CODE = 6;
    public static final int DANGBEI_REQUEST_PAY_CASH_CODE = 2;
    public static final int DANGBEI_YUNOS_REQUEST_PAY_CASH_CODE = 4;
    public static final int HUANWANG_REQUEST_PAY_CASH_CODE = 3;
    public static final int HISENSE_REQUEST_PAY_CASH_CODE = 7;
    public static final int HUAWEI_PAY_ENV_STATUS = 6666;
    private Activity activity;
    private Fragment fragment;
    private OnPayCallback onspPay;
    private Context mContext;
    private String data;
    private int lid;
    private String session;
    /**
     * These three are filled by pay from data and passed to whichever provider is chosen.
     */
    private String order;
    private String desc;
    private String price;

    /**
     * build returns the same instance the setters wrote to, with no checks. pay needs data to be
     * non-null, and uses mContext for the error toast.
     */
    public static class Builder {
        private PayUtils lanbedorUtil;

        public Builder() {
            lanbedorUtil = new PayUtils();
        }


        public Builder setSpPay(OnPayCallback onspPay) {
            lanbedorUtil.onspPay = onspPay;
            return this;
        }

        public Builder setContext(Context mContext) {
            lanbedorUtil.mContext = mContext;
            return this;
        }

        public Builder setActivity(Activity activity) {
            lanbedorUtil.activity = activity;
            return this;
        }

        public Builder setFragmet(Fragment context) {
            lanbedorUtil.fragment = context;
            return this;
        }

        public Builder setData(String data) {
            lanbedorUtil.data = data;
            return this;
        }

        public Builder setLid(int lid) {
            lanbedorUtil.lid = lid;
            return this;
        }


        public Builder setSession(String session) {
            lanbedorUtil.session = session;
            return this;
        }

        public PayUtils build() {
            return lanbedorUtil;
        }
    }


    public void pay() {
        // Splits on runs of braces and reads only the odd-indexed pieces. For example,
        // "{order:A1},{desp:x},{price:9}" gives "", "order:A1", ",", "desp:x", ",", "price:9"; the
        // loop runs 3 times and reads indices 1, 3 and 5.
        String[] s = data.split("[{}]+");
        for (int i = 0; i < s.length / 2; i++) {
            String sub = s[i * 2 + 1];
            // Only the text between the first and second colon is kept as the value.
            String[] arr = sub.split(":");
            // The description key is matched as desp; unrecognised keys are ignored.
            if (arr[0].equals("order")) {
                order = arr[1];
            } else if (arr[0].equals("desp")) {
                desc = arr[1];
            } else if (arr[0].equals("price")) {
                price = arr[1];
            }
        }
        // If any of the three fields is missing, only the toast is shown and no request is made.
        if (order == null || desc == null || price == null) {
            Toast.makeText(mContext, R.string.pay_info_err, Toast.LENGTH_SHORT).show();
        } else {
            // The platform value is sent in the query. The plain-text response names the provider,
            // and the callback below maps it.
            OkHttpUtils
                    .get()
                    .url("http://api.highlights.example/apiv3.aspx?func=23&platform=" + Constants.platform)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            SpPay spPay = null;
                            int payType;
                            // Example: the response "ipvhx" sets payType to 3, which starts
                            // HisensePay below. The response "close" gives 0, and any unlisted
                            // text gives -1.
                            switch (response) {
                                case "ipvcw2":
                                    payType = 11;
                                    break;
                                case "0":
                                    payType = 13;
                                    break;
                                case "ipv":
                                    payType = 6;
                                    break;
                                case "ipvqt76":
                                    payType = 1;
                                    break;
                                case "ipvqt75":
                                    payType = 2;
                                    break;
                                case "ipvqt19":
                                    payType = 4;
                                    break;
                                case "ipvhx":
                                    payType = 3;
                                    break;
                                case "ipvqt30":
                                    payType = 7;
                                    break;
                                case "close":
                                    payType = 0;
                                    break;
                                case "ipvpptv":
                                    payType = 5;
                                    break;
                                case "ipvm":
                                    payType = 8;
                                    break;
                                case "ipvh1":
                                    payType = 9;
                                    break;
                                case "ipvj":
                                    payType = 10;
                                    break;
                                case "ipvqt36":
                                    payType = 12;
                                    break;
                                default:
                                    payType = -1;
                                    break;
                            }
                            // For type 0 nothing happens. Types 4 and 5 both start DangbeiPay.
                            // DangbeiPay, HuanPay, DamaiPay and JianGuoPay are built without the
                            // OnPayCallback.
                            switch (payType) {
                                case 0:
                                    break;

                                case 2:
                                    spPay = new CzToHuaweiPay(PayUtils.this.activity, order, desc, price, onspPay);
                                    break;
                                case 3:
                                    spPay = new HisensePay(activity, lid, order, desc, price, onspPay);
                                    break;
                                case 4:
                                    spPay = new DangbeiPay(PayUtils.this.activity, PayUtils.this.lid, order, desc, price);
                                    break;
                                case 5:
                                    spPay = new DangbeiPay(PayUtils.this.activity, PayUtils.this.lid, order, desc, price);
                                    break;
                                case 6:
                                    spPay = new AliPay(PayUtils.this.mContext, order, lid, desc, price, onspPay);
                                    break;
                                case 7:
                                    spPay = new SofaPay(PayUtils.this.mContext, order, desc, price, PayUtils.this.lid, PayUtils.this.session, onspPay);
                                    break;
                                case 8:
                                    spPay = new MiPay(PayUtils.this.mContext, order, desc, price, onspPay);
                                    break;
                                case 9:
                                    spPay = new HuanPay(PayUtils.this.activity, PayUtils.this.lid, order, desc, price);
                                    break;
                                case 10:
                                    spPay = new DamaiPay(PayUtils.this.mContext, order, desc, price);
                                    break;
                                case 11:
                                    spPay = new KukaiPay(PayUtils.this.mContext, order, desc, price, onspPay);
                                    break;
                                case 12:
                                    spPay = new LenovoPay(activity,lid,order,desc,price,onspPay);
                                    break;
                                case 1:
                                    spPay = new JianGuoPay(PayUtils.this.activity, order, desc, price, session);
                                    break;
                                // Type 13 and every unknown response start no provider and call
                                // onLanbedorPay instead.
                                case 13:
                                    onspPay.onLanbedorPay();
                                    spPay = null;
                                    break;
                                default:
                                    onspPay.onLanbedorPay();
                                    spPay = null;
                                    break;

                            }
                            // Only a chosen provider starts its own payment flow here.
                            if (spPay != null) {
                                spPay.pay();
                            }
                        }
                    });
        }
    }


    /**
     * The callback handed to several providers. Within this class, only onLanbedorPay is called.
     */
    public interface OnPayCallback {
        void onLanbedorPay();

        void closePayLoading();

        void onDangBeiPay(Activity activity, int lid, String order, String desc, String price);

        void onCloseLoading();

        void onBstPay();

        void onPayError(String meg);

        void onPaySuccess();
    }

}
