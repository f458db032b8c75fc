/*
 * A second set of the global settings and endpoint prefixes found in Constants, with the same
 * server URLs and func numbers. It has no BUGLY_APP_ID and no getOrderPayState entry, and it calls
 * the two WeChat endpoints over https instead of http. Its platform and isShowCzFlash are separate
 * statics, so changing them here leaves the ones in Constants untouched.
 */
package cn.lanbedor.highlights.constant;

/**功能描述 常量接口，存放全局可能使用的常量
  */
public class  ConstantsHttps {


    public static String platform = "ipvbst";
    public static boolean isShowCzFlash;



    public static final String getSession = "http://www.lesson-host.example/apiv3.aspx?func=1&openid=";// 获取session接口

    public static final String getVideoUrl = "http://www.lesson-host.example/apiv3.aspx?func=11&platform=";//获取视频url

    public static final String getPayType = "http://www.lesson-host.example/apiv3.aspx?func=23&platform=";//动态支付配置表

    public static final String lanbedor_pay_code = "http://www.lesson-host.example/apiv3.aspx?func=12&lid=";//获取乐家云订单号
    public static final String getPrice = "http://www.lesson-host.example/apiv3.aspx?func=14&se=";//获取usid 对应的售价等信息

    public static final String createOrder = "http://www.lesson-host.example/apiv3.aspx?func=15&se=";//创建子订单

    public static final String getBuyListInfo = "http://www.lesson-host.example/apiv3.aspx?func=22&se=";//获取购买状态记录
    public static final String getCreateId = "http://www.lesson-host.example/apiv3.aspx?func=24&se=";//获取订单号

    public static final String getKeyValue = "http://www.lesson-host.example/apiv3.aspx?func=26&se=";//取keyvalue
    public static final String setKeyValue = "http://www.lesson-host.example/apiv3.aspx?func=27&se=";//设置keyvalue
    /**
     * As in Constants, the code parameter comes last so callers can concatenate it directly onto
     * this string.
     */
    public static final String getAccesstoken = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=";//通过code换取access_token,openid
    public static final String getUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=";//获取用户信息
    public static final String login_html = "http://www.lesson-host.example/highlights/login/index.html";//登录页面
}
