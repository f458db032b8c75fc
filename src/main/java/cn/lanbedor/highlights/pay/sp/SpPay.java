package cn.lanbedor.highlights.pay.sp;

/**
 * 各平台支付：PayUtils 按服务器返回的支付渠道创建后调用 pay()
 */
public interface SpPay {
    void pay();
}
