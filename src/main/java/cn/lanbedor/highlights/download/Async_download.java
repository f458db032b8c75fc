/*
 * Downloads the URL passed as the first execute argument into the file at fileStoragePath,
 * optionally showing a horizontal progress dialog. doInBackground returns "succ" or an error text,
 * and onPostExecute routes on it. When unzipStorage is empty it sends the handler what 0.
 * Otherwise it chains to Async_unzipping, which reports to the same handler. Failures send what 1
 * with the error text in obj. Callers can check prepare_download beforehand for free internal
 * space.
 */
package cn.lanbedor.highlights.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.lanbedor.highlights.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 异步下载任务
 */
public class Async_download extends AsyncTask<String, String, String> {


    private Activity mActivity;

    private ProgressDialog mProgressDialog;

    private String fileStoragePath;
    private String unzipStorage;
    private Handler handler;

    private boolean isNeedProgress;

    public Async_download(Activity mActivity, String fileStoragePath, String unzipStorage,boolean isNeedProgress,
                          Handler handler) {
        this.mActivity = mActivity;
        this.fileStoragePath = fileStoragePath;
        this.handler = handler;
        this.unzipStorage = unzipStorage;
        this.isNeedProgress = isNeedProgress;
    }

    public boolean prepare_download() {

        // Integer division gives whole megabytes, so 52,428,800 bytes is 50 and 52,428,799 bytes
        // is 49.
        long free_space_MB = StorageUtil.getInternalStorageAvailableSpace() / (1024 * 1024);

        // True when at least 50 MB is free, so exactly 50 passes.
        return !(free_space_MB < 50);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is only created here; without it mProgressDialog stays null, which the
        // isNeedProgress checks and dialogDismiss's null check rely on.
        if(isNeedProgress){
            mActivity.runOnUiThread(new Runnable() {
                public void run() {

                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setMessage("文件下载中...");
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
            });
        }
    }

    @Override
    protected String doInBackground(String... url) {

        int count;
        try {
            // Only url[0] is used; any further arguments are ignored.
            URL urls = new URL(url[0]);
            URLConnection conection = urls.openConnection();
            conection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(urls.openStream());
            File file= new File(fileStoragePath);

            // FileOutputStream creates the file or truncates an existing one at that path.
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                // total is a long, so total * 100 does not overflow on large files; 512 bytes of a
                // 2048-byte file publishes "25".
                total += count;
                // publishing the progress....
                publishProgress((int) (total * 100 / lenghtOfFile) + "");

                output.write(data, 0, count);
            }

            output.flush();

            // closing streams
            output.close();
            input.close();


            // "succ" is the sentinel that onPostExecute compares against.
            return "succ";
        } catch (Exception e) {

            // Exceptions whose class name contains FileNotFound yield "无效下载资源" (invalid download
            // resource); every other exception yields "下载失败" (download failed).
            String result = e.getClass().toString().contains("FileNotFound") ? "无效下载资源" : "下载失败";
            e.printStackTrace();
            return result;
        }
    }


    /**
     * Runs on the UI thread and parses the percentage string published in doInBackground back into
     * an int for the dialog.
     */
    protected void onProgressUpdate(String... progress) {

        if(isNeedProgress){
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }


    }

    @Override
    protected void onPostExecute(String result) {
        // dismiss the progress dialog after the file was downloaded
        if (result.equals("succ")) {
            // A null or empty unzipStorage means no extraction step, so the handler is told at
            // once.
            if (TextUtils.isEmpty(unzipStorage)) {
                if (handler != null) {

                    handler.sendEmptyMessage(0);

                }
                if (isNeedProgress) {
                    dialogDismiss();

                }
            } else {
                if (isNeedProgress) {
                    dialogDismiss();

                }
                // On this branch this task sends no message; the unzipping task later sends what 0
                // or 1 to the same handler.
                new Async_unzipping(mActivity, fileStoragePath, unzipStorage, handler).execute("");

            }

        } else {
            // The failure path uses what 1 and carries the error text from doInBackground in obj.
            Message message = new Message();
            message.what = 1;
            message.obj = result;
            if (handler != null) {

                handler.sendMessage(message);

            }

            if (isNeedProgress) {
                dialogDismiss();

            }
        }
    }

    /**
     * The dismiss is posted to the UI thread; it does nothing when no dialog was created.
     */
    void dialogDismiss() {

        if (mProgressDialog != null) {

            mActivity.runOnUiThread(new Runnable() {
                public void run() {

                    mProgressDialog.dismiss();
                }
            });


        }


    }

}
