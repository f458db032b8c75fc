/*
 * Holds one lid's price and bought flag; lid can be set but no getter reads it back here, so
 * readers use price and buy only.
 */
package cn.lanbedor.highlights.bean;

/**功能描述
  * lid 的购买状态
  */
public class LidBuyInfo {
    int lid;
    int price;
    int buy;//1 已购买

    public void setLid(int lid) {
        this.lid = lid;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getBuy() {
        return buy;
    }

    public void setBuy(int buy) {
        this.buy = buy;
    }
}
