/*
 * Fetches a user's purchase list from the backend and copies it into PackData's shared buy_state
 * map. The flags for lids 610 to 614 are then persisted through PackData.setIsBuy. The outcome
 * reaches the optional Handler as an empty message: 0 after the flags are stored, and -1 for a
 * network error, an empty body, or a body containing "err". An "err:session" body also calls
 * PackData.logoutData.
 */
package cn.lanbedor.highlights.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.lanbedor.highlights.bean.LidBuyInfo;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.util.OkhttpUtils.OkHttpUtils;
import cn.lanbedor.highlights.util.OkhttpUtils.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataInterfaceUtil {
    public static String TAG = ServerDataInterfaceUtil.class.getSimpleName();

    /**
     * 获取用户的TVBuyInfo
     * @param userId
     * @param context
     * @param handler
     */
    public static void getUserBuyList(String userId, final Context context, final Handler handler){
        // An empty userId returns without a request and without any Handler message, so a caller
        // waiting on the handler hears nothing.
        if (TextUtils.isEmpty(userId)){
            return;
        }

        String url2 = "http://www.app-backend.example/apiv3.aspx?func=22&se="+userId;
        OkHttpUtils.get().url(url2).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                if (handler!=null) handler.sendEmptyMessage(-1);
                Log.e(TAG,"购买记录获取失败");
            }

            @Override
            public void onResponse(String s, int i) {
                if (!TextUtils.isEmpty(s)){

                    // A body containing "err" anywhere is treated as a failure before any JSON
                    // parsing is tried.
                    if (s.contains("err")){
                        if (s.contains("err:session")){

                            //退出系统
                            PackData.logoutData(context);
                        }
                        if (handler!=null) handler.sendEmptyMessage(-1);

                        return;
                    }



                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // Expects {"data":[{"lid":..,"buy":..,"price":..},...]}. A later entry
                        // with the same lid replaces the earlier one in buy_state.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int j = 0;j < jsonArray.length();j++){
                            JSONObject ele = jsonArray.getJSONObject(j);
                            int lid = ele.getInt("lid");
                            int buy = ele.getInt("buy");
                            int price = ele.getInt("price");

                            LidBuyInfo lidBuyInfo = new LidBuyInfo();
                            lidBuyInfo.setLid(lid);
                            lidBuyInfo.setPrice(price);
                            lidBuyInfo.setBuy(buy);
                            PackData.buy_state.put(lid,lidBuyInfo);
                        }

                    } catch (JSONException e) {
                        // A parse error stops the loop at the bad entry but does not end the
                        // method. Entries stored before it stay in buy_state, and the steps below
                        // still run.
                        e.printStackTrace();
                    }
                    Log.d(TAG,"购买记录:"+"(610)" + PackData.buy_state.get(610).toString());
                    Log.d(TAG,"购买记录:"+"(611)" + PackData.buy_state.get(611).toString());
                    Log.d(TAG,"购买记录:"+"(612)" + PackData.buy_state.get(612).toString());
                    Log.d(TAG,"购买记录:"+"(613)" + PackData.buy_state.get(613).toString());
                    Log.d(TAG,"购买记录:"+"(614)" + PackData.buy_state.get(614).toString());

                    // Only these five lids are written to persistent state; other lids stay solely
                    // in buy_state.
                    PackData.setIsBuy(context,610 , PackData.buy_state.get(610).getBuy());
                    PackData.setIsBuy(context,611 , PackData.buy_state.get(611).getBuy());
                    PackData.setIsBuy(context,612 , PackData.buy_state.get(612).getBuy());
                    PackData.setIsBuy(context,613 , PackData.buy_state.get(613).getBuy());
                    PackData.setIsBuy(context,614 , PackData.buy_state.get(614).getBuy());
                    if (handler!=null) handler.sendEmptyMessage(0);
                }else {
                    Log.e(TAG,"购买记录获取失败");
                    if (handler!=null) handler.sendEmptyMessage(-1);
                }
            }
        });

    }
}
