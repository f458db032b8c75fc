package cn.lanbedor.highlights.util.OkhttpUtils.callback;

import okhttp3.Call;

/**
 * OkHttpUtils 的回调,都在主线程调用
 */
public abstract class StringCallback {

    //请求失败或非 2xx 应答
    public abstract void onError(Call call, Exception e, int id);

    //2xx 应答的内容
    public abstract void onResponse(String response, int id);
}
