/*
 * Reads a text file from the app's assets into one String, decoding it as UTF-8 line by line;
 * initAssets opens the asset and hands the reading to getString.
 */
package cn.lanbedor.highlights.privacy;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class PrivacyCenter {

    private Context context;

    public PrivacyCenter(Context context){
        this.context = context;
    }


    /**
     * 读取assets文件夹中指定文件
     * @param fileName 文件名称如：xxx.json
     * @return
     */
    public String initAssets(String fileName){
        InputStream inputStream = null;
        String json = null;
        try {
            inputStream = context.getAssets().open(fileName);
            json = getString(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the asset cannot be opened; read errors inside getString are caught there and
        // yield whatever text was read before them.
        return json;
    }

    /**
     * 把输入流内容转换成字符串
     * InputStream ==> String
     * @param inputStream
     **/

    public String getString(InputStream inputStream){
        InputStreamReader inputStreamReader = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BufferedReader reader = new BufferedReader(inputStreamReader);

        StringBuffer sb = new StringBuffer("");

        String line;

        try {

            // readLine strips line endings and each line gets "\n" back, so "a\r\nb" becomes
            // "a\nb\n" and an empty stream gives "".
            while ((line = reader.readLine()) != null){
                sb.append(line);
                sb.append("\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();

    }
}
