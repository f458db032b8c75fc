/*
 * Plain holder of payment configuration: an int lid, a flag for whether paying is open, and a
 * background URL string, each read and written directly through accessors.
 */
package cn.lanbedor.highlights.bean;

/**功能描述 支付配置信息
  */
public class PayConf {
    int lid;
    boolean open_pay;
    String paybgurl;

    public String getPaybgurl() {
        return paybgurl;
    }

    public void setPaybgurl(String paybgurl) {
        this.paybgurl = paybgurl;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public boolean isOpen_pay() {
        return open_pay;
    }

    public void setOpen_pay(boolean open_pay) {
        this.open_pay = open_pay;
    }
}
