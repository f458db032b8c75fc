/*
 * Plays one video address on a SurfaceView through IjkMediaPlayer. setVideoURI replaces any
 * earlier player with a new one and prepares it asynchronously; start() before preparation only
 * records the wish, and onPrepared starts playback if that wish still holds. The surface may
 * arrive before or after the player: whichever comes second attaches the display, and
 * surfaceDestroyed detaches it. Completion and errors clear the wish to play and are then passed
 * on to the listeners set on this view.
 */
package cn.lanbedor.highlights.ijkmedia;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放控件：SurfaceView 上用 IjkMediaPlayer 播放一个地址
 */
public class IjkVideoView extends SurfaceView {
    private Uri mUri;
    private IjkMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private IMediaController mMediaController;
    /**
     * True only between onPrepared and the next release; every player call that needs a prepared
     * player checks it.
     */
    private boolean mPrepared;
    // 准备完成前调用 start() 时记住，准备好后播放
    private boolean mTargetPlaying;
    // 0: 适应父布局（播放器不报告视频尺寸，按布局大小显示）
    private int mAspectRatio;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        super(context);
        getHolder().addCallback(mSHCallback);
    }

    /**
     * Gives the controller this view as its player; a null controller is kept and ignored.
     */
    public void setMediaController(IMediaController controller) {
        mMediaController = controller;
        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
        }
    }

    /**
     * Only stored; nothing in this class reads it.
     */
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // false keeps mTargetPlaying, so start() called before setVideoURI still plays the new
        // source once it is prepared.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setDataSource(mUri.toString());
        // With no surface yet, the player has no display until surfaceCreated attaches one.
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
        // Returns at once; mPreparedListener runs when preparation ends.
        mMediaPlayer.prepareAsync();
    }

    /**
     * Before onPrepared this only sets mTargetPlaying, and onPrepared then starts playback.
     */
    public void start() {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.start();
        }
        mTargetPlaying = true;
    }

    public void pause() {
        // isPlaying is asked only on a prepared player; pause() also cancels a start() still
        // waiting for preparation.
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mTargetPlaying = false;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        release(true);
    }

    /**
     * stopPlayback passes true so a later setVideoURI does not start by itself; openVideo passes
     * false.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
        if (clearTargetState) {
            mTargetPlaying = false;
        }
    }

    /**
     * Starts playback here only if start() came earlier and no pause(), completion or error
     * cleared it since.
     */
    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mPrepared = true;
            if (mTargetPlaying) {
                mMediaPlayer.start();
            }
        }
    };

    /**
     * Clears the wish to play so the finished player does not restart on its own, then forwards to
     * the caller's listener.
     */
    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mTargetPlaying = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    /**
     * Without a caller listener the error is reported as handled by returning true.
     */
    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mTargetPlaying = false;
            if (mOnErrorListener != null) {
                return mOnErrorListener.onError(mp, what, extra);
            }
            return true;
        }
    };

    /**
     * Tracks the current surface so a player made later in openVideo can attach it; surfaceChanged
     * needs no action.
     */
    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };
}
