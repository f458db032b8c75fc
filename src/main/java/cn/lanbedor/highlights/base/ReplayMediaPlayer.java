/*
 * Wraps one MediaPlayer together with a path string that records what it was loaded from, so the
 * static helpers can choose between replaying and replacing a player. Constructors load from a raw
 * resource id, a file path or an asset descriptor, prepare synchronously and optionally start.
 * Their errors become long toasts posted to the UI thread. Resource players use the key "resid"
 * plus the id as their path. The playEffect helpers restart the same sound when the key matches
 * and otherwise release and rebuild; the createEffect helpers build without starting.
 */
package cn.lanbedor.highlights.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ReplayMediaPlayer {
    /**
     * Becomes null after stop(true), and stays null when the file constructor finds no file;
     * callers check getPlayer() for this.
     */
    private MediaPlayer mPlayer;
    /**
     * The key that the playEffect helpers compare to decide whether the current player can be
     * reused.
     */
    private String filepath;

    static public String TAG = "RMediaPlayer";

    /**
     * Audio comes from mediaRes through an android.resource URI built from the package name and
     * the id; mediaFilePath is only stored as the key and shown in error toasts.
     */
    public ReplayMediaPlayer(Context context, int mediaRes,
                             String mediaFilePath, boolean load) {
        filepath = mediaFilePath;
        mPlayer = new MediaPlayer();
        Uri uri = Uri
                .parse("android.resource://" + context.getPackageName() + "/"
                        + mediaRes);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // A failed setDataSource is only printed; the player then has no source, so prepare()
            // below fails and that failure is what the user sees as a toast.
            mPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mPlayer.prepare();
            // With load true playback starts at once; with false the player is left prepared and
            // waiting for start().
            if (load) {
                mPlayer.start();
            }
        } catch (IllegalStateException e) {
            showToastOnThread(context, "prepare IllegalStateException "
                    + mediaFilePath);
        } catch (IOException e) {
            showToastOnThread(context, "prepare IOException! " + mediaFilePath);
        }
    }

    /**
     * Leaves an idle player with no source and a null path; a source is set later through
     * setMediaFilePath or setAssetDataSource.
     */
    public ReplayMediaPlayer() {
        mPlayer = new MediaPlayer();
    }

    public ReplayMediaPlayer(Context context, String mediaFilePath, boolean load) {
        filepath = mediaFilePath;

        File f = new File(mediaFilePath);
        // Returning here leaves mPlayer null, which the static helpers detect through getPlayer()
        // to skip attaching listeners.
        if (!f.exists()) {
            showToastOnThread(context, "file not exists:" + mediaFilePath);
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            FileInputStream fs = new FileInputStream(f);
            mPlayer.setDataSource(fs.getFD());
            fs.close();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IllegalArgumentException e) {
            showToastOnThread(context, "setDataSource IllegalArgumentException "
                    + mediaFilePath);
        } catch (SecurityException e) {
            showToastOnThread(context, "setDataSource SecurityException "
                    + mediaFilePath);
        } catch (IllegalStateException e) {
            showToastOnThread(context, "setDataSource IllegalStateException "
                    + mediaFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mPlayer.prepare();
            if (load) {
                mPlayer.start();
            }
        } catch (IllegalStateException e) {
            showToastOnThread(context, "prepare IllegalStateException "
                    + mediaFilePath);
        } catch (IOException e) {
            showToastOnThread(context, "prepare IOException! " + mediaFilePath);
        }
    }

    /**
     * Unlike the other constructors, a setDataSource failure is thrown to the caller instead of
     * being toasted. The start offset and length are needed because an asset descriptor can point
     * into a larger file.
     */
    public ReplayMediaPlayer(Context context, String filepath,
                             AssetFileDescriptor descriptor, boolean load) throws IOException {
        this.filepath = filepath;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        try {
            mPlayer.prepare();
            if (load) {
                mPlayer.start();
            }
        } catch (IllegalStateException e) {
            showToastOnThread(context, "prepare IllegalStateException "
                    + filepath);
        } catch (IOException e) {
            showToastOnThread(context, "prepare IOException! " + filepath);
        }
    }

    /**
     * Only works while the player is idle, after the no-argument constructor or reset(). The
     * source is replaced only when the file exists, and filepath changes only after setDataSource
     * succeeds, so a failure keeps the old key.
     */
    public void setMediaFilePath(Context context, String mediaFilePath) {
        if (mPlayer == null)
            return;

        File f = new File(mediaFilePath);
        if (!f.exists()) {
            return;
        }
        Uri uri = Uri.fromFile(f);
        try {
            mPlayer.setDataSource(context, uri);
            filepath = mediaFilePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also needs an idle player; setDataSource failures propagate, and the key is updated only
     * after success.
     */
    public void setAssetDataSource(String path, AssetFileDescriptor descriptor)
            throws IOException {
        if (mPlayer == null)
            return;

        mPlayer.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());

        filepath = path;
    }

    public void setOnCompletionListener(
            MediaPlayer.OnCompletionListener completionListener) {
        // Has no null check, so calling this after stop(true) throws NullPointerException.
        mPlayer.setOnCompletionListener(completionListener);
    }

    public long getDuration() {
        if (mPlayer != null) {
            // Milliseconds from MediaPlayer, or 0 when there is no player.
            return mPlayer.getDuration();
        } else {
            return 0;
        }
    }

    public void seekTo(int millisecs) {
        if (mPlayer == null)
            return;
        mPlayer.seekTo(millisecs);
    }

    public boolean isPlaying() {
        if (mPlayer == null) {
            return false;
        } else {
            return mPlayer.isPlaying();
        }
    }

    public void release() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.release();
    }

    public void start() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.start();
    }

    public void pause() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.pause();
    }

    public void setLooping(boolean looping) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setLooping(looping);
    }

    public void reset() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.reset();
    }

    /**
     * stop(true) ends, releases and drops the player, so later calls on this wrapper do nothing;
     * stop(false) pauses and rewinds to 0 and keeps it ready to start again.
     */
    public void stop(boolean isRelease) {
        if (mPlayer == null) {
            return;
        }
        if (isRelease) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        } else {
            mPlayer.pause();
            mPlayer.seekTo(0);
        }

    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    public void setPlayer(MediaPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    public static void playUniqueEffectFromPath(Context context, String path,
                                                MediaPlayer.OnCompletionListener completionListener) {
        File file = new File(path);
        if (!file.exists())
            return;
        // The wrapper is not kept, so the caller's completion listener decides whether the
        // MediaPlayer gets released.
        ReplayMediaPlayer re = new ReplayMediaPlayer(context, path, true);

        if (re.getPlayer() == null)
            return;
        re.setOnCompletionListener(completionListener);

    }

    public static void playUniqueEffectFromID(Context context, int id,
                                              MediaPlayer.OnCompletionListener completionListener) {
        String path = "resid" + id;
        // Plays a raw resource under the key "resid" plus the id, for example "resid42" for id 42.
        ReplayMediaPlayer re = new ReplayMediaPlayer(context, id, path, true);
        if (re.getPlayer() == null)
            return;
        re.setOnCompletionListener(completionListener);

    }

    public static void playUniqueEffectFromID(Context context, int id) {
        String path = "resid" + id;
        ReplayMediaPlayer re = new ReplayMediaPlayer(context, id, path, true);
        if (re.getPlayer() == null)
            return;
        // This variant needs no caller listener: the MediaPlayer releases itself when playback
        // completes.
        re.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

    }

    /**
     * The returned instance must replace the caller's reference. If the path matches, the same
     * player starts again, rewound first only if it was playing. Otherwise the old one is released
     * and a new one is built, including when re was null.
     */
    public static ReplayMediaPlayer playEffectFromID(Context context,
                                                     ReplayMediaPlayer re, int id) {
        String path = "resid" + id;
        if (re != null && re.getPlayer() != null) {
            if (re.isPlaying()) {
                re.pause();
                re.seekTo(0);
                if (re.getFilepath() != null && re.getFilepath().equals(path)) {
                    re.start();
                    return re;
                }
            } else {
                if (re.getFilepath() != null && re.getFilepath().equals(path)) {
                    re.start();
                    return re;
                }
            }
            re.release();
        }
        // Reached when re was null, had no player, or held a different key; the new player starts
        // at once. A later call with the same id then reuses it, for example "resid42" twice.
        re = new ReplayMediaPlayer(context, id, path, true);
        return re;
    }

    public static ReplayMediaPlayer playEffectFromPath(Context context,
                                                       ReplayMediaPlayer re, String path) {
        // Uses the same reuse rule as playEffectFromID, keyed on the file path.
        if (re != null && re.getPlayer() != null) {
            if (re.isPlaying()) {
                re.pause();
                re.seekTo(0);
                if (re.getFilepath() != null && re.getFilepath().equals(path)) {
                    re.start();
                    return re;
                }
            } else {
                if (re.getFilepath() != null && re.getFilepath().equals(path)) {
                    re.start();
                    return re;
                }
            }
            re.release();
        }
        File file = new File(path);
        // Any old player has already been released by this point, so a missing file leaves the
        // caller with null.
        if (!file.exists())
            return null;
        re = new ReplayMediaPlayer(context, path, true);
        return re;
    }

    public static ReplayMediaPlayer playEffectFromAsset(Context context,
                                                        ReplayMediaPlayer re, String filepath) {
        // Uses the same reuse rule as playEffectFromID, keyed on the asset path.
        if (re != null && re.getPlayer() != null) {
            if (re.isPlaying()) {
                re.pause();
                re.seekTo(0);
                if (re.getFilepath() != null
                        && re.getFilepath().equals(filepath)) {
                    re.start();
                    return re;
                }
            } else {
                if (re.getFilepath() != null
                        && re.getFilepath().equals(filepath)) {
                    re.start();
                    return re;
                }
            }
            re.release();
        }
        try {
            AssetFileDescriptor descriptor = context
                    .getAssets().openFd(filepath);
            // If openFd throws, null is returned, and any previous player has been released by
            // then.
            re = new ReplayMediaPlayer(context, filepath, descriptor, true);
        } catch (IOException e) {
            re = null;
            e.printStackTrace();
        }

        return re;
    }

    public static void showToastOnThread(final Context context,
                                         final String info) {
        // The context must be an Activity, or the cast throws ClassCastException. Posting through
        // runOnUiThread lets the constructors report errors from any thread.
        Activity a = (Activity) context;

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, info, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static ReplayMediaPlayer createEffectFromID(Context context,
                                                       ReplayMediaPlayer re, int id) {
        // The re argument is not used; a new, prepared but not started player is always returned.
        String path = "resid" + id;

        ReplayMediaPlayer player = new ReplayMediaPlayer(context, id, path,
                false);
        return player;
    }

    public static ReplayMediaPlayer createffectFromPath(Context context,
                                                        ReplayMediaPlayer re, String path) {
        // Returns null for a missing file; otherwise it returns a prepared player that does not
        // start.
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        ReplayMediaPlayer player = new ReplayMediaPlayer(context, path, false);
        return player;
    }

    public static ReplayMediaPlayer createEffectFromAsset(Context context,
                                                          ReplayMediaPlayer re, String filepath) {

        // The re argument is overwritten. The result is null when openFd fails or the
        // constructor's setDataSource throws, and otherwise a prepared player that is not started.
        try {
            AssetFileDescriptor descriptor = context
                    .getAssets().openFd(filepath);
            re = new ReplayMediaPlayer(context, filepath, descriptor, false);
        } catch (IOException e) {
            re = null;
            e.printStackTrace();
        }

        return re;
    }

}
