/*
 * Tracks downloadable lesson packs and the user's learning progress in static arrays and fields
 * shared across the app. The constructor must run first with a Context to fill each pack's
 * download URL, local zip path, extract folder and free flag. checkPackState then loads the
 * readable flags and the current lesson from SharedDataUtil. setProgress updates lesson and unit
 * and saves them with today's date. Purchase state is stored per lid under a "buystate_lid_" key.
 */
package cn.lanbedor.highlights.constant;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.lanbedor.highlights.bean.LidBuyInfo;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**功能描述 管理压缩包下载配置
  */
public class PackData {

    static String TAG = PackData.class.getSimpleName();
    public static final int packCount = 60;
    public static final int maxClass = 30;//现在正常使用的最大值是30 课
    /**
     * Empty until the constructor stores the app's files directory here.
     */
    public static String pack_storage = "";
    public static final String server_path = "http://dl.lesson-host.example/highlights/";
    public static final String server_ini_path = "http://www.lesson-host.example/highlights/";//配置文件

    public static String ver_config_url = server_ini_path+"ver_config.json";
    public static String pay_config_url = server_ini_path+"pay_config.json";
    public static String lesson_url = server_ini_path +"lesson.json";
    public static String voc_data_url = server_path+"voc_data.zip";
    public static  String [] zip_download_url = new String[packCount];
    public static String [] zip_storage = new String[packCount];
    public static  String [] pack_direct = new String[packCount];
    public static boolean [] freepack = new boolean[packCount];
    public static  boolean [] canReadPack = new boolean[packCount];//口语单元是否可用
    public static final String KEY_CanReadPack = "canReadPack";//口语单元是否可用
    public static final String KEY_learnClass = "learnClass";//当前学习课程
    public static final String KEY_learnClassDate = "learnClassDate";//当前学习课程记录时间
    public static final String KEY_SCORE_START = "ScoreStart";
    public static int learnTotalClass;//当前学习课程
    public static int learnUnit;//当前学习单元
    public static String learnClassRecordDate;//当前学习的开启日期，


    public static Map<Integer, LidBuyInfo> buy_state = new HashMap<Integer,LidBuyInfo>();//lid和是否购买的对应表存放位置



    /**
     * 初始化压缩包的下载路径和存放位置
     * @param ctx
     */
    public PackData(Context ctx){
        pack_storage = ctx.getFilesDir().toString();
        for(int i=0;i<packCount;i++){
            // Packs are numbered from 1, so index 0 maps to c1.zip both on the server and in the
            // files directory.
            zip_download_url[i]= server_path+"c"+(i+1)+".zip";
            zip_storage[i] = ctx.getFilesDir()+"/"+"c"+(i+1)+".zip";
            // Integer division puts 15 packs in each folder: indices 0–14 go to k1/, 15–29 to k2/,
            // and so on up to 45–59 in k4/.
            pack_direct[i] = ctx.getFilesDir()+"/k"+(i/15+1)+"/";
            if((i)%15 == 0){//每15个包中的第一个为免费包
                freepack[i] = true;
            }else{
                freepack[i] = false;
            }
        }
    }


    public static void checkPackState(Context ctx){
        for(int i=0;i<packCount;i++){
            // Keys carry the 1-based pack number, e.g. canReadPack1 for index 0.
            canReadPack[i] = SharedDataUtil.getBooleanValue(ctx,KEY_CanReadPack+(i+1));
        }
        // Falls back to lesson 5 when nothing is stored, which gives unit (5-1)/10+1 = 1.
        learnTotalClass = SharedDataUtil.getIntValue(ctx,KEY_learnClass,5);
        // Ten lessons per unit: lesson 10 gives 9/10+1 = 1, lesson 11 gives 10/10+1 = 2.
        learnUnit = (learnTotalClass-1)/10+1;
        learnClassRecordDate = SharedDataUtil.getString(ctx,KEY_learnClassDate);
    }


    /**
     *
     * @param ctx
     * @param value  置为1表示已经购买，0置为未购买
     */
    public static void setIsBuy(Context ctx,int lid,int value){
        SharedDataUtil.setIntValue(ctx, "buystate_lid_" + lid, value);

    }

    public static void setIsBuy(Context ctx,int lid,boolean value){
        SharedDataUtil.setBooleanValue(ctx,"buystate_lid_"+lid,value);
    }



    public static int getIsBuyInt(Context ctx, int lid){
        return SharedDataUtil.getIntValue(ctx, "buystate_lid_" + lid, 0);
    }

    /**
     * Counts as bought only when the stored int is exactly 1; a missing key reads as 0, meaning
     * not bought.
     */
    public static boolean getIsBuy(Context ctx,int lid){
        int isBuy = SharedDataUtil.getIntValue(ctx, "buystate_lid_" + lid, 0);
        return isBuy == 1;
    }

    /**
     * 设置课程的学习进度
     * @param ctx
     * @param lessonclass 当前的课程序号，每10课为一个单元
     */
    public static void setProgress(Context ctx,int lessonclass,boolean isToast){
        // Lessons above 30 are ignored, and nothing is changed or saved.
        if(lessonclass>maxClass){//最大支持的课程
            return;
        }
        learnTotalClass = lessonclass;
        learnUnit = (learnTotalClass-1)/10+1;
        SharedDataUtil.setIntValue(ctx,KEY_learnClass, learnTotalClass);
        // Today's date as yyyy-MM-dd in the device's default time zone, saved alongside the
        // lesson.
        learnClassRecordDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SharedDataUtil.setString(ctx, KEY_learnClassDate, learnClassRecordDate);
        Log.i(TAG, "当前课程进度:" + learnTotalClass);
        // Position inside the unit: lesson 23 is in unit 3, so 23 - 20 = 3 gives lesson 3 of unit
        // 3.
        int classd = learnTotalClass - (learnUnit- 1) * 10;
        if(isToast) {
            Toast.makeText(ctx, "开启了新课 ("+ learnUnit + "单元 第" + classd + "课) 快去看看吧!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 清除用户相关数据用于退出登录
     */
    public static void logoutData(Context activity){
        // Clears the session, then marks lids 610 through 614 as not bought by storing 0 for each.
        SharedDataUtil.setSession( "",activity);
        PackData.setIsBuy(activity,610,0);
        PackData.setIsBuy(activity,611,0);
        PackData.setIsBuy(activity,612,0);
        PackData.setIsBuy(activity,613,0);
        PackData.setIsBuy(activity,614,0);
    }

    public static void addProgress(Context ctx){
    }

}
