/*
 * Maps distribution channels to the platform code strings the server uses, plus a pay_close
 * marker. initConfige switches on a platform code and writes Constants.isShowCzFlash and
 * Constants.BUGLY_APP_ID. It must run before those fields are read, since they start as false and
 * null. The huanwang case and the default branch set identical values, so any code, listed or not,
 * gives the same result.
 */
package cn.lanbedor.highlights.constant;

/**功能描述 申明各种版本
  */
public class Platconst {
    /**
     * initConfige matches these codes by exact, case-sensitive string equality.
     */
    public static final String platform_ali = "ipv";
    public static final String platform_bst = "ipvbst";
    public static final String platform_xinshijia = "ipvqt72";
    public static final String platform_dangbei = "ipvqt19";    //当贝市场
    public static final String platform_zhixiang = "ipvqt62";   //智象未来
    public static final String platform_aishi = "ipvqt63";
    public static final String platform_kangjia = "ipvkj";      //康佳
    public static final String platform_xiapu = "ipvqt64";      //西浦
    public static final String platform_baofeng = "ipvqt65";    //暴风
    public static final String platform_huanwang = "ipvh1";    //幻网
    public static final String platform_huawei = "ipvqt75";      //华为
    public static final String platform_hisense = "ipvhx";     //海信
    public static final String platform_dangbei_pptv = "ipvqt70";
    public static final String platform_lingyou = "ipvqt74";    //领优
    public static final String platform_kukai = "ipvcw2";       //酷开创维
    public static final String platform_fengxing = "ipvqt49";   //风行
    public static final String platform_qipo = "ipva";         //奇珀
    public static final String platform_jianguo = "ipvqt76";
    public static final String platform_tcl = "ipvqt26";        //TCL
    public static final String platform_mi = "ipvm";            //小米
    public static final String platform_weijing = "ipvqt47";    //微鲸
    public static final String platform_lenovo = "ipvqt36";     //联想
    public static final String platform_safa = "ipvqt30";       //赛法
    public static final String platform_jsyd = "ipvqt54";       //久视源动
    public static final String platform_chuangwei = "ipvcw";        //创维
    public static final String platform_oppo = "ipvqt77";        //oppo
    public static final String platform_youku = "ipvyouku";      //优酷
    public static final String platform_leshi = "ipvl";
    public static final String platform_aiqiyi = "ipvq";        //爱奇艺
    public static final String platform_juyou = "ipvqt58";         //    橘佑
    public static final String platform_zhida = "ipvqt55";       //智达
    public static final String platform_js = "ipvj";
    public static final String platform_pptv = "ipvpptv";       //PPTV
    public static final String platform_judou = "ipvjd";        //橘豆互动
    public static final String platform_xunma = "ipvqt61";      //迅码
    public static final String platform_tongfang = "ipvt";      //同方
    public static final String pay_close = "close";        //关闭支付


    /**
     * 初始化版本私有信息
     * @param paltfrom
     */
    public static void initConfige(String paltfrom){

        // A switch on a String throws NullPointerException when the argument is null, so callers
        // must pass a non-null code.
        switch (paltfrom){
            // Case labels work here because each platform field is a compile-time constant String.
            case platform_huanwang:
                Constants.isShowCzFlash = true;
                Constants.BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

                break;

            default:
                // Any unlisted code lands here, including the constants above that have no case of
                // their own.
                Constants.isShowCzFlash = true;
                Constants.BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
        }
    }

}
