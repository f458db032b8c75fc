/*
 * Extracts the zip at zipStorage into unzipStorage through ZipUtil on a background thread while a
 * non-cancelable dialog is shown. After an extraction attempt the archive is deleted, whether or
 * not it succeeded. The handler then gets what 0 on success, or what 1 with the failure text in
 * obj. The handler is used without a null check, so it must be non-null.
 */
package cn.lanbedor.highlights.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class Async_unzipping extends AsyncTask<String, String, String> {

    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private String zipStorage;
    private String unzipStorage;
    private Handler handler;

    public Async_unzipping(Activity mActivity, String zipStorage,
                           String unzipStorage, Handler handler) {
        this.mActivity = mActivity;
        this.zipStorage = zipStorage;
        this.unzipStorage = unzipStorage;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage("文件解析中...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... url) {

        File zipFile = new File(zipStorage);

        // A missing archive counts as success and is not extracted.
        if (zipFile.exists()) {


            // The result stays this failure text ("file parsing failed") unless upZipFile returns
            // without throwing.
            String result = "文件解析失败";
            try {
                ZipUtil.upZipFile(zipFile, unzipStorage);
                result = "succ";

            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after both success and a caught exception, so a failed archive is removed too.
            zipFile.delete();
            return result;


        } else {
            return "succ";
        }


    }


    @Override
    protected void onPostExecute(String result) {
        if (result.equals("succ")) {

            handler.sendEmptyMessage(0);
            mProgressDialog.dismiss();

        } else {
            // 文件解析失败

            Message message = new Message();
            message.what = 1;
            message.obj = result;
            handler.sendMessage(message);
            mProgressDialog.dismiss();
        }
    }
}
