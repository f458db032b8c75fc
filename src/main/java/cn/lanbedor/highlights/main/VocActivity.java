/*
 * Hosts a VocView screen: it shows a LoadingView while a background thread loads the screen's
 * images, clip frames and Voc data, then swaps in the VocView on the UI thread. newIntent carries
 * the page number that onCreate reads (1 when absent) and passes to the VocView constructor.
 */
package cn.lanbedor.highlights.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.LoadingView;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.bean.Voc;

import java.util.ArrayList;
import java.util.HashMap;

public class VocActivity extends GameActivity {
    private LoadingView loadingView;
    /**
     * The player is created with the activity and given to gameView in onCreate, before any
     * resources load.
     */
    private AudioMediaPlayer audioMediaPlayer = new AudioMediaPlayer();
    private ArrayList<Voc> vocDatas;
    private int page;

    public int getPage() {
        return page;
    }

    /**
     * Builds the intent that starts this screen with the given page in the "page" extra.
     */
    public static Intent newIntent(Context context ,int page){
        Intent intent = new Intent(context,VocActivity.class);
        intent.putExtra("page",page);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getIntent().getIntExtra("page",1);
        loadingView = new LoadingView(this);
        loadingView.start();
        setContentView(loadingView);
        // gameView is created before loadRes runs so the thread can load bitmaps into it; it is
        // shown only after loading ends.
        gameView = new VocView(this,page);
        gameView.setAudioMediaPlayer(audioMediaPlayer);
        loadRes();
    }
    void loadRes() {
        // Image decoding and JSON parsing run off the UI thread while the LoadingView is on
        // screen.
        new Thread() {
            public void run() {
                HashMap<String, Integer> imgs = new HashMap<>();
                imgs.put("bg3", R.drawable.bg3);
                gameView.loadSingleImagesFromIds(imgs, true, false);
                TextureFrameJsonParser textureFrameJsonParser = new TextureFrameJsonParser(VocActivity.this);
                // The frames parsed from voc_ui.json describe regions of the voc_ui drawable; both
                // are passed to loadClipSetImage under the key "voc_ui".
                HashMap<String, ClipEntity> clipEntityMap = textureFrameJsonParser.parseClipFrame2("voc_ui.json");
                imgs.clear();
                imgs.put("voc_ui", R.drawable.voc_ui);
                gameView.loadClipSetImage(imgs,clipEntityMap,"voc_ui");
                vocDatas = Global.parseVocData(VocActivity.this,"voc.json");
                // View changes must run on the UI thread, so the rest is posted back through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gameView != null) {
                            // The view is started before it is set as content, and setVocDatas
                            // runs before configDownload, so the data is set before downloads are
                            // configured.
                            gameView.start();
                            setContentView(gameView);
                            gameView.invalidate();
                            gameView.requestFocus();
                            ((VocView)gameView).setVocDatas(vocDatas);
                            ((VocView)gameView).configDownload();
                        }
                        // The loading view's player is released and the view is dropped, so this
                        // cleanup runs once.
                        if (loadingView != null) {
                            loadingView.releaseMediaPlayer();
                            loadingView.destroy();
                            loadingView = null;
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
