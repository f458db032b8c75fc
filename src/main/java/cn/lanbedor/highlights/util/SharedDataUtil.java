/*
 * Wraps the app's default SharedPreferences for typed reads and writes, the login session values,
 * and the date of the last purchase-data check. Whole objects such as the logged-in User are
 * stored by Java serialization turned into a Base64 string, and read back the same way. Also
 * provides an MD5 hex helper. Every method opens the default preferences itself, so all of them
 * share one store keyed by the constants below.
 */
package cn.lanbedor.highlights.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import cn.lanbedor.highlights.bean.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedDataUtil {
    /**
     * Preference keys; each constant names one entry in the default SharedPreferences used by
     * every method here.
     */
    public final static String LOGINUSER = "lanbedor_login_user";
    public final static String CREATEID = "lanbedor_user_createid";
    public final static String SESSION = "lanbedor_user_session";

    //(辉影项目)--用户购买数据(TVBuyInfo)更新的时间
    public final static String czkey_cktvbuyinfo_time = "czkey_ckbuyinfo_time";


    /**
     * 整型
     * @param context
     * @param key
     * @return
     */
    public static int getIntValue(Context context, String key, int defaultValue){
        int value;

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        value = mPrefs.getInt(key, defaultValue);

        return value;
    }

    public static void setIntValue(Context context, String key, int value){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        // apply updates memory at once and writes to disk in the background, unlike the commit in
        // setString, which blocks and reports success.
        editor.apply();
    }

    /**
     * 逻辑型
     * @param context
     * @param key 默认false
     * @return
     */
    public static boolean getBooleanValue(Context context, String key){
        boolean result;

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A key that was never set and one set to false both read as false, so the two cannot be
        // told apart.
        result = mPrefs.getBoolean(key, false);

        return result;
    }

    public static void setBooleanValue(Context context, String key, boolean value){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(key, value);
        editor.commit();//提交数据存储
    }

    public static String getString(Context context, String key) {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys read as "", so callers test for emptiness.
        return pre.getString(key, "");
    }

    public static void setCreateID(String id, Context context) {
        setString(context, CREATEID, id);
    }

    /**
     * Reads the same key that setCreateID writes, with the same "" default as getString.
     */
    public static String getCreateID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(CREATEID, "");
    }

    public static void setSession(String session, Context context) {
        setString(context, SESSION, session);
    }

    public static String getSession(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SESSION, "");
    }

    public static  void setLoginUser(User user, Context context){
        setObject(user,LOGINUSER,context);
    }

    /**
     * Null when no user was saved or the stored bytes could not be deserialized. The cast to User
     * sits outside the catch in getObject.
     */
    public static User getLoginUser(Context context){
        User user = (User) getObject(LOGINUSER,context);
        if (user==null){
            return null;
        }else {
            return user;
        }
    }

    // 保存对象到SharedPreferences
    private static boolean setObject(Object object, String objectName, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing null removes the entry, so setLoginUser(null, ...) clears the saved user.
        if (object == null)
            return preferences.edit().remove(objectName).commit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Base64.DEFAULT inserts line breaks; getObject decodes with the same flag, which accepts
        // them.
        String objectVal = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        try {
            baos.close();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(objectName, objectVal);
        // commit writes synchronously, and its result is this method's return value.
        return editor.commit();
    }

    // 获取SharedPreferences中保存的对象
    private static Object getObject(String key,Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String wordBase64 = preferences.getString(key, "");

            // 将Base64字符串解码为对象字节数组
            if (wordBase64 == null || wordBase64.equals(""))
                return null;
            byte[] objBytes = Base64.decode(wordBase64.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(objBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object obj = ois.readObject();
            bais.close();
            ois.close();
            return obj;
        } catch (Exception e) {
            // Any failure, including Base64, stream or class-compatibility errors from
            // deserialization, returns null instead of throwing.
            e.printStackTrace();
            return null;
        }
    }

    //MD5加密
    public static String getMD5(String info){
        try
        {
            //获得MD5摘要算法的 MessageDigest 对象
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要
            md5.update(info.getBytes("UTF-8"));
            //获得密文
            byte[] md5Array = md5.digest();
            //把密文转换成十六进制的字符串形式
            StringBuffer md5StrBuff = new StringBuffer();
            for (int i = 0; i < md5Array.length; i++)
            {
                // Masking with 0xff turns signed bytes into 0..255, so byte -1 becomes 255 and
                // "ff" rather than "ffffffff".
                int byteDEcode = md5Array[i] & 0xff;
                // Single-digit values get a leading "0", so byte 10 becomes "0a" and the result is
                // always 32 lowercase hex characters.
                if (Integer.toHexString(byteDEcode).length() == 1)
                {
                    md5StrBuff.append("0").append(Integer.toHexString(byteDEcode));
                }
                else
                {
                    md5StrBuff.append(Integer.toHexString(byteDEcode));
                }
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e){
            // Both checked failures return "" rather than throwing.
            return "";
        } catch (UnsupportedEncodingException e){
            return "";
        }
    }

    /**
     * 得到（辉影项目）--用户购买数据(TVBuyInfo)更新的时间
     * @param context 安卓的上下文
     * @return 依据yyyy-MM-dd格式，获取响应的时间
     */
    public static String getTVBuyInfoCheckTime(Context context){
        return SharedDataUtil.getString(context,czkey_cktvbuyinfo_time);
    }


    /**
     * 更新卡通盒子用户购买数据的更新时间
     * @param context 安卓的上下文件
     */
    public static void updateTVBuyInfoCheckTime(Context context){
        // Stores today's date as yyyy-MM-dd in the default locale and time zone, so repeated calls
        // on one day store the same value.
        SharedDataUtil.setString(context,czkey_cktvbuyinfo_time,new SimpleDateFormat("yyyy-MM-dd").format(new Date() ));
    }
}
