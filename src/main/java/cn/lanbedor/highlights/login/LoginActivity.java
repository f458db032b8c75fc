/*
 * Runs a QR sign-in in a WebView: the login page loads, and when the page navigates to an address
 * carrying a code query parameter, that navigation is taken over and the code starts a chain of
 * four GET requests. Each step runs only after the previous reply parsed, passing on access token
 * and openid, then the user profile, then the session, then the createId. Only when all four
 * succeed are session, createId and user saved, the purchase list is refreshed, and the activity
 * finishes. Any failure shows a toast and leaves stored state untouched.
 */
package cn.lanbedor.highlights.login;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.bean.User;
import cn.lanbedor.highlights.constant.Constants;
import cn.lanbedor.highlights.util.OkhttpUtils.OkHttpUtils;
import cn.lanbedor.highlights.util.OkhttpUtils.callback.StringCallback;
import cn.lanbedor.highlights.util.ServerDataInterfaceUtil;
import cn.lanbedor.highlights.util.SharedDataUtil;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信扫码登录: 登录页面扫码后跳转到带 code=<code> 的地址, 用 code 依次换取 access_token/openid、
 * 用户信息、session 和 createId, 保存后更新购买记录并返回。返回键直接退出, 不登录。
 */
public class LoginActivity extends GameActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // JavaScript is enabled for the login page's scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // getQueryParameter throws on opaque URIs such as "mailto:x", so those are treated
                // as carrying no code.
                String code = uri.isHierarchical() ? uri.getQueryParameter("code") : null;
                if (TextUtils.isEmpty(code)) {
                    // false lets the WebView load any address without a code as usual.
                    return false;
                }
                getAccessToken(code);
                // true keeps the WebView from loading the redirect itself; the code is used here
                // instead.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(Constants.login_html);
    }

    //通过code换取access_token,openid
    private void getAccessToken(String code) {
        // The code is appended to the Constants prefix; OkHttpUtils delivers both callbacks on the
        // main thread, so showError may show toasts directly.
        OkHttpUtils.get().url(Constants.getAccesstoken + code + "&grant_type=authorization_code").build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showError("登录失败");
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException when the reply lacks a key, such as an error
                    // reply, and that is reported as a login failure.
                    getUserInfo(json.getString("access_token"), json.getString("openid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("登录失败");
                }
            }
        });
    }

    //获取用户信息
    private void getUserInfo(String accessToken, final String openid) {
        // openid is final so the callback can pass it on to getSession.
        OkHttpUtils.get().url(Constants.getUserInfo + accessToken + "&openid=" + openid).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showError("登录失败");
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    User user = new User();
                    user.setNickname(json.getString("nickname"));
                    // 微信的sex是数字, 按字符串保存("1"为男)
                    user.setSex(String.valueOf(json.getInt("sex")));
                    user.setHeadimgurl(json.getString("headimgurl"));
                    getSession(openid, user);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("登录失败");
                }
            }
        });
    }

    //获取session, 以err开头的应答是拒绝
    private void getSession(String openid, final User user) {
        OkHttpUtils.get().url(Constants.getSession + openid).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showError("登录失败");
            }

            @Override
            public void onResponse(String session, int id) {
                // The reply is plain text, not JSON: an empty body or one starting with "err" is a
                // refusal and is shown in the toast.
                if (TextUtils.isEmpty(session) || session.startsWith("err")) {
                    showError("登录失败 " + session);
                    return;
                }
                getCreateId(session, user);
            }
        });
    }

    //获取createId(首页显示的用户id), 三项都拿到后才保存
    private void getCreateId(final String session, final User user) {
        OkHttpUtils.get().url(Constants.getCreateId + session).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showError("登录失败");
            }

            @Override
            public void onResponse(String createId, int id) {
                if (TextUtils.isEmpty(createId) || createId.startsWith("err")) {
                    showError("登录失败 " + createId);
                    return;
                }
                // Saved only here, after all four requests succeeded, so a failure earlier leaves
                // any previous login in place.
                SharedDataUtil.setSession(session, LoginActivity.this);
                SharedDataUtil.setCreateID(createId, LoginActivity.this);
                SharedDataUtil.setLoginUser(user, LoginActivity.this);
                // 购买记录更新后(成功或失败)回到打开登录的界面
                ServerDataInterfaceUtil.getUserBuyList(session, LoginActivity.this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        finish();
                    }
                });
            }
        });
    }

    private void showError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
