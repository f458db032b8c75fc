/*
 * Plays a lesson video whose address comes from an HTTP lookup, with a sprite-drawn pause overlay
 * (PlayerView) stacked above it. onCreate reads the lid, cid and lesson extras and builds a
 * full-screen layout. It creates PlayerView with videoHandler and loads its UI images on a
 * background thread, then requests the video address. A reply not starting with "err" reaches
 * createVideo on the main thread, which adds a SurfaceView; its surfaceCreated callback builds the
 * MediaPlayer, sets the source and prepares it asynchronously. PlayerView sends pause, play and
 * skip as messages 0, 1 and 2; completion or skip ends this activity and opens LessonActivity,
 * while media errors and onPause only end it.
 */
package cn.lanbedor.highlights.lesson;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.constant.Constants;
import cn.lanbedor.highlights.ijkmedia.IjkVideoView;
import cn.lanbedor.highlights.util.AppUtils;
import cn.lanbedor.highlights.util.OkhttpUtils.callback.StringCallback;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

public class PlayerActivityOld extends GameActivity implements SurfaceHolder.Callback{
    private String TAG = PlayerActivityOld.class.getSimpleName();
    private RelativeLayout mRLayout;
    /**
     * mLid and mCid go into the address lookup query; lesson is only passed on to LessonActivity
     * when playback finishes or is skipped.
     */
    private int mLid;
    private int mCid;
    private int lesson;
    private Context mContext;

    private IjkVideoView videoView;
    private String videoUrl;

    MediaPlayer mMediaPlayer = null;
    SurfaceView mMediaSurfaceView = null;
    SurfaceHolder mSurfaceHolder = null;
    /**
     * Duration in milliseconds as reported by MediaPlayer.getDuration, filled in by onPrepared.
     */
    int mMediaDuration = 0;
    /**
     * Set true only in onPrepared and never reset here, so it gates pause, play and completion
     * handling until the player has been prepared.
     */
    private boolean mVideoPrepared = false;

    /**
     * Writes the three ints under the same keys that onCreate reads back with getInt.
     */
    public static Intent newIntent(Context packageContext, int lid, int cid, int lesson) {
        Intent intent = new Intent(packageContext, PlayerActivityOld.class);
        intent.putExtra("lid", lid);
        intent.putExtra("cid", cid);
        intent.putExtra("lesson", lesson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Bundle bd = getIntent().getExtras();
        // getInt returns 0 for a missing key, so the catch is reached only if the extras Bundle
        // itself is null; returning there leaves the activity with no content view, no player and
        // no request.
        try {
            mLid = bd.getInt("lid");
            mCid = bd.getInt("cid");
            lesson = bd.getInt("lesson");
        }catch (Exception e){
            mLid = 0;
            mCid = 0;
            return;
        }

        mRLayout = new RelativeLayout(mContext);
        mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mRLayout);

        // gameView is created before loadRes because the loader thread draws into it and later
        // adds it to the layout.
        gameView = new PlayerView(this,videoHandler);
        loadRes();

        Log.d(TAG,"get url");
        // The response body is used directly as the video address; an HTTP failure only shows a
        // toast and leaves the activity open with no video.
        AppUtils.httpOkGet("http://www.lesson-api.example/apiv3.aspx?func=11&platform=" + Constants.platform + "&lid=" + mLid + "&cid=" + mCid, new StringCallback() {
            @Override public void onError(Call call, Exception e, int id) {
                Toast.makeText(PlayerActivityOld.this, "视频播放失败", Toast.LENGTH_LONG).show();
            }
            @Override public void onResponse(final String res, int id) {
                // An empty reply is ignored silently, with no toast.
                if(res.isEmpty()) return;
                if(!res.split(":")[0].equals("err")){
                    Log.d(TAG,"got url");
                    // createVideo adds a view to the layout, so it is posted to the main looper
                    // whatever thread runs this callback.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createVideo(res);
                        }
                    });
                }else {
                    Toast.makeText(PlayerActivityOld.this, "视频播放失败", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void createVideo(String url){
        // The platform parameter is appended with "&", so the returned address is expected to
        // carry a query string already.
        videoUrl = url + "&platform=" + Constants.platform;
        Log.d(TAG,"create sur");
        mMediaSurfaceView = new SurfaceView(mContext);
        mSurfaceHolder = mMediaSurfaceView.getHolder();
        // Registering this activity as the holder callback is what later triggers surfaceCreated,
        // where the MediaPlayer is actually built.
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // scrW and scrH are the screen size inherited from GameActivity, so the video buffer is
        // sized to the full screen.
        mSurfaceHolder.setFixedSize(scrW, scrH);

        mMediaSurfaceView.setX(0);
        mMediaSurfaceView.setY(0);

        mMediaSurfaceView.setZOrderOnTop(true);
        mMediaSurfaceView.setZOrderMediaOverlay(true);

        mMediaSurfaceView.setFocusable(false);
        mMediaSurfaceView.setFocusableInTouchMode(false);

        mRLayout.addView(mMediaSurfaceView);
        // If loadRes has not yet added gameView, it is added after the surface and so already
        // follows it in child order.
        if(gameView != null){
            gameView.bringToFront();
        }
    }

    private void createMediaPlayer(){
        Log.d(TAG,"create media");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // onPrepared records the duration and starts playback unless the player is already
        // playing.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG,"on prepared");
                mVideoPrepared = true;
                mMediaDuration = mp.getDuration();
                if(!mMediaPlayer.isPlaying()){
                    mMediaPlayer.start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG,"media play completion");
                // Completion is acted on only after a successful prepare. It releases this player
                // and the views first, then leaves to the lesson screen.
                if(mVideoPrepared){
                    removeVideo(mp);
                    playVideoCompletion();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A playback error ends the activity through exitActivity, which releases the
                // player and finishes.
                Log.e(TAG,"media err:" + what + "extra:" + extra);
                exitActivity();
                return false;
            }
        });
    }

    /**
     * An IOException ends the activity, as a media error does, and leaves no player to prepare.
     */
    private void setMediaUrl(String url){
        if(mMediaPlayer == null) return;
        Log.d(TAG,"set url");
        try
        {
            mMediaPlayer.setDataSource(url);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            exitActivity();
        }
    }

    /**
     * Runs off the main thread: parses the clip frames in "player_ui.json", loads the player_ui
     * drawable into gameView, and only then starts the view and adds it to the layout on the UI
     * thread.
     */
    void loadRes(){
        new Thread(){
            @Override
            public void run() {
                HashMap<String, Integer> singleImgs = new HashMap<>();
                TextureFrameJsonParser textureFrameJsonParser = new TextureFrameJsonParser(
                        PlayerActivityOld.this);
                HashMap<String, ClipEntity> clipMap = textureFrameJsonParser
                        .parseClipFrame2("player_ui.json");
                singleImgs.clear();
                singleImgs.put("player_ui",R.drawable.player_ui);
                gameView.loadClipSetImage(singleImgs, clipMap, "player_ui");
                Log.d(TAG,"player ui loaded");
                if(gameView != null){
                    PlayerActivityOld.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // PlayerView.start builds its focus tables and marks it started; it
                            // must run before key events can be handled.
                            gameView.start();
                            mRLayout.addView(gameView);
                            gameView.requestFocus();
                            gameView.invalidate();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity.
     * Messages are 0 pause, 1 play and 2 skip to the lesson screen; any other what is ignored.
     */
    Handler videoHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if(msg.what == 0){
                handleVideoPause();
            }else if(msg.what == 1){
                handleVideoPlay();
            }else if(msg.what == 2){
                playVideoCompletion();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the screen in any way ends the activity. When playVideoCompletion starts
        // LessonActivity, this runs exitActivity a second time, which finds the fields already
        // nulled and has nothing to release.
        exitActivity();

        super.onPause();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    private void playVideoCompletion(){
        exitActivity();
        // FLAG_ACTIVITY_NO_USER_ACTION keeps the platform from treating this switch as a
        // user-initiated leave, so onUserLeaveHint is not sent.
        Intent it = new Intent(LessonActivity.newIntent(PlayerActivityOld.this,lesson,false));
        it.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(it);
    }

    /**
     * Releases the passed player and then the field's player if it is still set. Nulling
     * mMediaPlayer after the first release keeps the same object from being stopped twice;
     * removeAllViews drops gameView as well as the surface.
     */
    private void removeVideo(MediaPlayer mp){
        if(mp != null){
            mp.stop();
            mp.release();
            mMediaPlayer = null;
        }
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mMediaSurfaceView != null){
            mRLayout.removeAllViews();
            mMediaSurfaceView = null;
        }
    }

    /**
     * Releases the video, finishes with a fade transition and requests a garbage collection.
     */
    private void exitActivity(){
        removeVideo(null);

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        System.gc();
    }

    private void handleVideoPause(){
        // Pause acts only on a prepared, playing player, and play only on a prepared, paused one,
        // so repeated messages have no effect.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying() && mVideoPrepared){
            mMediaPlayer.pause();
        }
    }

    private void handleVideoPlay(){
        if(mMediaPlayer != null && !mMediaPlayer.isPlaying() && mVideoPrepared){
            mMediaPlayer.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG,"created sur");
        createMediaPlayer();
        setMediaUrl(videoUrl);
        // setMediaUrl can end the activity and null the player, so the method stops here rather
        // than touching a released player.
        if(mMediaPlayer == null) return;
        mMediaPlayer.setDisplay(holder);
        // prepareAsync() leaves the main thread free: onPrepared starts playback, and a source
        // that can't be read reaches onError, which ends the activity.
        mMediaPlayer.prepareAsync();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
