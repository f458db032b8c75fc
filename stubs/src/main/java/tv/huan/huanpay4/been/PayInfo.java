/*
 * Stand-in for tv.huan.huanpay4.been.PayInfo (the Huan TV pay SDK, which can't be had): the order
 * fields HuanPayActivity fills.
 */
package tv.huan.huanpay4.been;

public class PayInfo {
    public String appSerialNo;
    public String appPayKey;
    public String productName;
    public String productCount;
    public String productPrice;
    public String extension;
    public String noticeUrl;
    public String signType;
    public String validateType;
    public String termUnitParam;
    public String accountID;
    public String validateParam;
}
