/*
 * Plays a lesson's video full-screen under a PlayerView overlay, then hands off to the lesson's
 * exercises. onCreate reads the lesson ids, loads the overlay's image clips on a worker thread,
 * and requests the video address from a web API with the stored session. A valid reply is posted
 * to the main thread and turned into an IjkVideoView. The overlay drives playback through a
 * Handler whose message codes pause, resume or complete the video. Completion tears down the
 * video, finishes this activity and starts LessonActivity for the same lesson in non-mixed mode.
 */
package cn.lanbedor.highlights.lesson;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.util.HashMap;

import okhttp3.Call;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerActivity extends GameActivity {
    private String TAG = PlayerActivity.class.getSimpleName();

    private Context mContext;
    private int mLid, mCid;
    private IjkVideoView videoView;
    private RelativeLayout mRLayout;
    private int lesson;

    public static Intent newIntent(Context context, int lid, int cid, int lesson) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("lid", lid);
        intent.putExtra("cid", cid);
        intent.putExtra("lesson", lesson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Failures while loading the native libraries are caught as Throwable, which includes
            // link errors, so they are logged instead of crashing the activity.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable e) {
            Log.e("GiraffePlayer", "loadLibraries error", e);
        }

        mContext = this;
        Bundle bundle = getIntent().getExtras();
        // With no extras, getExtras returns null and getInt throws; the catch resets the ids and
        // returns before any layout or request is set up.
        try {
            mLid = bundle.getInt("lid");
            mCid = bundle.getInt("cid");
            lesson = bundle.getInt("lesson");
        } catch (Exception e) {
            mLid = 0;
            mCid = 0;
            return;
        }

        // One full-screen RelativeLayout holds both the video and the overlay; their stacking
        // order is handled in createVideo.
        mRLayout = new RelativeLayout(mContext);
        mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mRLayout);

        // 0: pause, 1: play, 2: complete
        @SuppressLint("HandlerLeak") Handler PlayerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    handleVideoPause();
                } else if (msg.what == 1) {
                    handleVideoPlay();
                } else if (msg.what == 2) {
                    playVideoCompletion();
                }
            }
        };

        // PlayerView receives the handler and reports actions as message codes. The handler is
        // created here on the main thread, so its callbacks run there and can touch videoView
        // directly.
        gameView = new PlayerView(this, PlayerHandler);
        loadRes();

        Log.d(TAG, "get url");
        String ak = SharedDataUtil.getSession(this);
        // The request carries the stored session as se and a fixed vc of 5; the response body
        // itself is used as the video address.
        String vc = String.valueOf(5);

        String url = "http://api.example/apiv3.aspx?" + "func=11" + "&platform=" + Constants.platform +
                "&lid=" + mLid + "&cid=" + mCid + "&vc=" + vc + "&app=otthl" + "&se=" + ak;

        AppUtils.httpOkGet(url, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(PlayerActivity.this, "视频播放失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(final String response, int id) {
                // An empty reply is ignored silently, leaving only the overlay on screen; any
                // reply containing the text err is treated as a failure.
                if (!response.isEmpty()) {
                    if (response.contains("err")) {
                        Toast.makeText(PlayerActivity.this, "视频播放失败", Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(TAG, "got url");
                        // The video view is built on the main thread, and the isFinishing check
                        // skips it if the activity was paused or closed while the request was in
                        // flight.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) createVideo(response);
                            }
                        });
                    }
                }
            }
        });
    }


    private void createVideo(String url) {
        // The platform parameter is appended to the returned address before it is parsed as a URI.
        String finalUrl = url + "&platform=" + Constants.platform;
        videoView = new IjkVideoView(mContext);
        videoView.setMediaController(null);
        videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoView.setAspectRatio(0);
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                removeVideo();
                playVideoCompletion();
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.e(TAG, "media err:" + what + "extra:" + extra);
                // Any playback error ends the activity without starting the lesson.
                exitActivity();
                return false;
            }
        });
        videoView.setVideoURI(Uri.parse(finalUrl));

        // createVideo already runs on the main thread, so this runs at once. bringToFront keeps
        // the overlay above the video if the overlay was added first; if loadRes has not added it
        // yet, its later addView places it on top anyway.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRLayout.addView(videoView);
                if (gameView != null) {
                    gameView.bringToFront();
                    gameView.requestFocus();
                }
            }
        });

        videoView.start();
    }

    /**
     * Parses the overlay's clip frames and loads its sprite sheet on a worker thread, then
     * attaches the overlay on the UI thread. It races the network request, so the overlay and the
     * video may be added in either order.
     */
    void loadRes() {
        Thread postThread = new Thread() {
            @Override
            public void run() {
                HashMap<String, Integer> imaglist = new HashMap<>();

                TextureFrameJsonParser tParser = new TextureFrameJsonParser(PlayerActivity.this);
                HashMap<String, ClipEntity> clip_list = tParser.parseClipFrame2("player_ui.json");

                imaglist.clear();
                imaglist.put("player_ui", R.drawable.player_ui);
                gameView.loadClipSetImage(imaglist, clip_list, "player_ui");
                Log.d(TAG, "player ui loaded");

                if (gameView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameView.start();
                            mRLayout.addView(gameView); gameView.requestFocus();
                            gameView.invalidate();
                        }
                    });
                }
            }
        };
        postThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground ends playback and the activity, so the video is never resumed
        // later.
        exitActivity();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * exitActivity runs first, so a later onPause reaching it again finds videoView null and skips
     * the release. FLAG_ACTIVITY_NO_USER_ACTION keeps this automatic switch from being reported as
     * a user-initiated leave.
     */
    private void playVideoCompletion() {
        exitActivity();

        Intent intent = new Intent(LessonActivity.newIntent(PlayerActivity.this, lesson, false));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }


    private void removeVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
            videoView = null;
        }
        // Clears every child, the overlay included, so the screen is empty once the video is
        // removed.
        mRLayout.removeAllViews();
    }

    private void exitActivity() {
        removeVideo();
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The isPlaying checks here and in handleVideoPlay turn repeated pause or play messages into
     * no-ops.
     */
    private void handleVideoPause() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        }
    }

    private void handleVideoPlay() {
        if (videoView != null) {
            if (!videoView.isPlaying()) {
                videoView.start();
            }
        }

    }
}
