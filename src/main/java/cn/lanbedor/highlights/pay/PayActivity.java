/*
 * Builds the payment screen, fetches the payment configuration from the network, and turns the
 * results returned by payment providers into state changes on the PayView. onCreate puts a PayView
 * into the root layout, registers its images and clip atlases, starts it, and then calls
 * configDownload. When the download finishes, a background thread waits up to five seconds for the
 * view's UI to be ready. It then hands the parsed config list to the view and loads the remote
 * background image on the main thread. onActivityResult works out the outcome from each provider's
 * result data. On success it calls checkPayResult; otherwise it clears ispaying, re-enables key
 * input and shows a message.
 */
package cn.lanbedor.highlights.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.bean.PayConf;
import cn.lanbedor.highlights.constant.Constants;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.download.Async_download;
import cn.lanbedor.highlights.util.SharedDataUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PayActivity extends GameActivity {
    String TAG = PayActivity.class.getSimpleName();
    ImageView payImageBg;
    private AudioMediaPlayer audioMediaPlayer;
    Context context;
    /**
     * Set to true when configDownload starts and back to false on each of its outcomes: handler
     * success, handler error, or failed preparation.
     */
    boolean thread_processing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.layout_normal);
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
        View loadingLayout = findViewById(R.id.id_loadingLayout);
        payImageBg = (ImageView) findViewById(R.id.buybg);
        gameView = new PayView(this);
        // Both -1 sizes are MATCH_PARENT, so the game view fills the root layout.
        rootView.addView(gameView, -1, -1);
        // The game view is added after the loading layout, so it would otherwise draw on top and
        // hide it.
        loadingLayout.bringToFront();
        HashMap<String, Integer> imageMap = new HashMap<String, Integer>();

        // The same map is reused for every load and cleared before each atlas, so each load call
        // receives only its own drawable.
        imageMap.put("black", R.drawable.black);
        gameView.loadSingleImagesFromIds(imageMap, false, false);
        TextureFrameJsonParser parser = new TextureFrameJsonParser(this);
        // The frame definitions read from buy_ui.json are paired with the buy_ui drawable and
        // registered under the set name buy_ui; pay_ui below follows the same pattern.
        HashMap<String, ClipEntity> clipEntityMap = parser.parseClipFrame2("buy_ui.json");
        imageMap.clear();
        imageMap.put("buy_ui", R.drawable.buy_ui);
        gameView.loadClipSetImage(imageMap, clipEntityMap, "buy_ui");

        HashMap<String, ClipEntity> clipEntityMap2 = parser.parseClipFrame2("pay_ui.json");
        imageMap.clear();
        imageMap.put("pay_ui", R.drawable.pay_ui);
        gameView.loadClipSetImage(imageMap, clipEntityMap2, "pay_ui");

        // Starts the view only after all images are registered, and before configDownload, whose
        // handler and thread use the view.
        gameView.start();
        configDownload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult requestCode = " + requestCode + ",resultCode = " + resultCode);
        Bundle bundle;
        SharedDataUtil.getSession(this);

        // Only the first branch whose request code matches runs. Every failure path clears
        // ispaying and sets cankeydown to true, so the view takes key input again and allows a new
        // purchase.
        if (requestCode == PayUtils.DAMAI_REQUEST_PAY_CASH_CODE) {
            if (data == null) {
                ((PayView) gameView).ispaying = false;
                ((PayView) gameView).cankeydown = true;
                ((PayView) gameView).showErrorWithMessage("支付失败");
            } else {
                // The extra is a JSON string holding code and message. A null or malformed string,
                // or a missing key, throws and is handled by the catch below as a plain failure.
                String str = data.getStringExtra("payCashResult");
                try {
                    JSONObject object = new JSONObject(str);
                    String code = object.getString("code");
                    String message = object.getString("message");
                    // N000000 is the only code treated as success; any other code is shown
                    // together with the provider's message.
                    if (code.equals("N000000")) {

                        ((PayView) gameView).checkPayResult(true);
                    } else {
                        ((PayView) gameView).ispaying = false;
                        ((PayView) gameView).cankeydown = true;
                        ((PayView) gameView).showErrorWithMessage("支付失败 "+message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).showErrorWithMessage("支付失败");
                }
            }
        } else if (requestCode == PayUtils.DANGBEI_YUNOS_REQUEST_PAY_CASH_CODE) {
            // Results other than RESULT_OK fall through with no state change. The back value is 1
            // for success, 2 for failure and 3 for failure to get the order info. Anything else,
            // including 0 when the key is missing, is shown as a cancelled order.
            if (resultCode == RESULT_OK) {
                bundle = data.getExtras();
                int state = bundle.getInt("back");
                if (state == 1) {
                    //成功页面
                    ((PayView) gameView).checkPayResult(true);
                } else if (state == 2) {
                    //失败页面
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).showErrorWithMessage("支付失败");
                } else if (state == 3) {
                    //失败页面
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).showErrorWithMessage("订单信息获取失败");
                } else {
                    //订单取消了
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).showErrorWithMessage("订购取消了");
                }

            }
        } else if (requestCode == PayUtils.DANGBEI_REQUEST_PAY_CASH_CODE) {
            // Handled exactly like the branch above, with the same mapping of back values 1, 2 and
            // 3, and anything else meaning cancelled.
            if (resultCode == RESULT_OK) {
                bundle = data.getExtras();
                int state = bundle.getInt("back");
                if (state == 1) {
//                    成功页面
                    ((PayView) gameView).checkPayResult(true);
                } else if (state == 2) {
//                    失败页面
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).showErrorWithMessage("支付失败");
                } else if (state == 3) {
//                    失败页面
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).showErrorWithMessage("订单信息获取失败");
                } else {
//                    订单取消了
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).showErrorWithMessage("订购取消了");
                }

            }

        } else if (requestCode == PayUtils.HUANWANG_REQUEST_PAY_CASH_CODE) {
            if (resultCode == RESULT_OK) {
                // A missing state extra defaults to 0. Any nonzero value goes to
                // checkPayResult(false). Zero resets the paying state and closes the loading
                // overlay without showing a message.
                int payCashResult = data.getIntExtra("state", 0);
                if (payCashResult != 0) {
                    ((PayView) gameView).checkPayResult(false);
                } else {
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    ((PayView) gameView).closeLoading();
                }
            }
        } else if (requestCode == PayUtils.HISENSE_REQUEST_PAY_CASH_CODE) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "hisense requestCode is " + requestCode + "resultCode:" + resultCode);
                if (resultCode == RESULT_OK) {
                    String payResult = data.getStringExtra("payResult");
                    Log.d(TAG, "payResult is " + payResult);
                    String platformId = data.getStringExtra("platformId");
                    Log.d(TAG, "platformId is " + platformId);
                    String trade_no = data.getStringExtra("trade_no");
                    Log.d(TAG, "trade_no is " + trade_no);
                    // The three success strings go to checkPayResult(true). The waiting strings
                    // change nothing, so ispaying stays set. Any other value, including an empty
                    // one, is shown as a failure.
                    if (payResult.equals("TRADE_SUCCESS") || payResult.equals("TRADE_FINISHED") || payResult.equals("SUCCESS")) {
                        //支付成功
                        ((PayView) gameView).checkPayResult(true);
                    } else if (payResult.equals("WAIT_BUYER_PAY") || payResult.equals("USERPAYING")) {
                        Log.i(TAG, "等待用户付款");
                    } else {
                        ((PayView) gameView).ispaying = false;
                        ((PayView) gameView).cankeydown = true;
                        ((PayView) gameView).showErrorWithMessage("支付失败" + " " + "订购取消了");
                    }
                }
            }
        } else if (requestCode == 76) {
            // payresult 1 means success. 2 and every other value are failures, and the provider's
            // paymsg is shown when it is present. Unlike most branches, a result that is not
            // RESULT_OK is also reported as a failure here.
            if (resultCode == RESULT_OK) {
                int payresult = data.getIntExtra("payresult", 0);
                String paymsg = data.getStringExtra("paymsg");
                if (payresult == 1) {
                    ((PayView) gameView).checkPayResult(true);
                } else if (payresult == 2) {
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    // isEmpty is true for both null and the empty string, so the generic message
                    // is used in either case.
                    if (TextUtils.isEmpty(paymsg)) {
                        ((PayView) gameView).showErrorWithMessage("支付失败");
                    } else {
                        ((PayView) gameView).showErrorWithMessage(paymsg);
                    }
                } else {
                    ((PayView) gameView).ispaying = false;
                    ((PayView) gameView).cankeydown = true;
                    if (TextUtils.isEmpty(paymsg)) {
                        ((PayView) gameView).showErrorWithMessage("支付失败");
                    } else {
                        ((PayView) gameView).showErrorWithMessage(paymsg);
                    }
                }
            } else {
                ((PayView) gameView).ispaying = false;
                ((PayView) gameView).cankeydown = true;
                ((PayView) gameView).showErrorWithMessage("支付失败");
            }

        }
    }

    @Override
    protected void onResume() {
        // Only on the ipvbst platform: clears openbstsdk when the activity comes back, so the next
        // onPause does not launch the SDK UI again.
        if (Constants.platform.equals("ipvbst")&&gameView!=null&&((PayView) gameView).openbstsdk) {
            ((PayView) gameView).openbstsdk = false;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While openbstsdk is set on that platform, pausing closes the loading overlay and opens
        // the BST payment SDK UI.
        if (Constants.platform.equals("ipvbst")&&gameView!=null&&((PayView) gameView).openbstsdk) {
            ((PayView) gameView).closeLoading();
            ((PayView) gameView).startBstPaySDKUI();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Blocks key input while pay_config.json is downloaded into the app files directory. Keys are
     * re-enabled on every outcome. A message with what 0 means success; any other value shows
     * msg.obj, cast to String, as a toast.
     */
    public void configDownload() {
        thread_processing = true;
        ((PayView) gameView).setCankeydown(false);

        //调用异步下载类
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    thread_processing = false;
                    ((PayView) gameView).setCankeydown(true);
                    // Reads the file the download just wrote to the same path given to
                    // Async_download below.
                    final ArrayList server_payConfs = Global.parsePayConfData(getFilesDir() + "/pay_config.json");

                    // Polls isUi_ready every 100 ms, up to 50 checks over 5000 ms. updateBuyUI
                    // then runs whether or not the UI became ready. For example, if it is ready on
                    // the third check, time is 300 when the loop exits.
                    new Thread() {
                        @Override
                        public void run() {
                            int time = 0;
                            boolean isready = false;
                            try {
                                while (time < 5000 && !isready) {
                                    isready = ((PayView) gameView).isUi_ready();
                                    time += 100;
                                    Log.d(TAG, time + " ms");
                                    sleep(100);
                                }
                                ((PayView) gameView).updateBuyUI(server_payConfs);
                                // Only the first config entry's background URL is used; an empty
                                // list or a missing image view skips the image load.
                                if (server_payConfs.size()>0 && payImageBg != null) {
                                    final String url = ((PayConf) server_payConfs.get(0)).getPaybgurl();
                                    if (url != null && url.length() > 0) {
                                        // This code runs on the worker thread, so the Glide load
                                        // is posted to the main looper, where view targets must be
                                        // set.
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // DiskCacheStrategy.NONE keeps the image out of
                                                // Glide's disk cache, so each visit fetches the
                                                // image again.
                                                Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).into(payImageBg);
                                            }
                                        });
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    thread_processing = false;
                    ((PayView) gameView).setCankeydown(true);
                    Toast toast = Toast.makeText(PayActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };
        // The download writes to the same path that the success branch parses, and it reports back
        // through the handler above.
        Async_download task = new Async_download(this, getFilesDir() + "/pay_config.json", "", false, handler);
        //准备异步下载，检测空间是否足够等
        if (task.prepare_download()) {
            task.execute(PackData.pay_config_url);
        } else {
            thread_processing = false;
            ((PayView) gameView).setCankeydown(true);
            Toast toast = Toast.makeText(PayActivity.this, "下载失败 本机容量不足50MB", Toast.LENGTH_SHORT);
            toast.show();
            // Nothing is downloaded on this path, so the handler never runs; the flag and key
            // reset above are the only cleanup.
            return;
        }
    }
}
