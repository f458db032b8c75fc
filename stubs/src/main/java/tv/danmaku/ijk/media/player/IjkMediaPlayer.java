/*
 * Stand-in for tv.danmaku.ijk.media.player.IjkMediaPlayer (ijkplayer-java with its native
 * libraries, which no registry serves): a plain player for a device, not a rebuilt decoder.
 * It loads no library and decodes nothing. Preparing opens the data source URL (java.net.URL,
 * so the JVM's network settings apply) on a background thread and answers on the main looper:
 * error if it can't be fetched, else prepared. A started player completes after a fixed play
 * time; pause holds the time left; release ends it. Only the members the app calls.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    // fixed play time of every source
    private static final long PLAY_TIME_MS = 5000;
    // error codes as a player reports a source it can't open: MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private String mPath;
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mReleased;
    private long mRemaining = PLAY_TIME_MS;
    private long mStartedAt;

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            mPlaying = false;
            mRemaining = 0;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setDataSource(String path) {
        mPath = path;
    }

    // nothing is rendered
    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
        new Thread() {
            @Override
            public void run() {
                boolean fetched;
                try {
                    InputStream in = new URL(mPath).openConnection().getInputStream();
                    in.close();
                    fetched = true;
                } catch (IOException e) {
                    fetched = false;
                }
                final boolean ok = fetched;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReleased) {
                            return;
                        }
                        if (ok) {
                            mPrepared = true;
                            if (mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                            }
                        } else if (mOnErrorListener != null) {
                            mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                        }
                    }
                });
            }
        }.start();
    }

    public void start() {
        if (!mPrepared || mReleased || mPlaying || mRemaining <= 0) {
            return;
        }
        mPlaying = true;
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.postDelayed(mCompletion, mRemaining);
    }

    public void pause() {
        if (!mPlaying) {
            return;
        }
        mHandler.removeCallbacks(mCompletion);
        mRemaining -= SystemClock.uptimeMillis() - mStartedAt;
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void release() {
        mHandler.removeCallbacks(mCompletion);
        mReleased = true;
        mPlaying = false;
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
    }
}
