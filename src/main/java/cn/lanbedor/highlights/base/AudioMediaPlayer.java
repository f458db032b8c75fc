/*
 * Plays one looping background track through a MediaPlayer and short effects through a SoundPool.
 * The music calls playBgm, pauseBgm and stopBgm share bgPlayer, which stays set from creation
 * until stopBgm releases it and nulls it. Effects are loaded one at a time or in batches from
 * assets, a directory or resource IDs. Each load that starts maps a caller's name to the pool's
 * sample ID in soundIds, and playSound looks that name up. The loaders replace the pool's single
 * load-complete listener, so only the most recently set listener reports completions, and the
 * batch loaders share loadCount. releaseSound empties the map and releases the pool, which ends
 * effect use for this object.
 */
package cn.lanbedor.highlights.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class AudioMediaPlayer {
    //上端：音乐部分变量声明区

    public MediaPlayer bgPlayer = null;
    //soundPool加载预制音效对象
    private SoundPool mSoundPool;

    /*     * HaspMap 里面存储 音频资源流
         key值对应音频ID*/
    public HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
    /**
     * Loads of the current list batch still to complete; each list loader starts it from zero,
     * counts up per load made and down per completion.
     */
    int loadCount = 0;

    //下端：音乐部分变量声明区


    //上端：音乐部分函数定义区

    /*函数名：AudioMediaPlayer
     * 函数功能：音频播放类构造函数。
     * 函数说明：适配SDK版本21和以上的描述语句，其他版本SDK适配另一套描述语句。
     * */
    public AudioMediaPlayer() {
        // From API 21 the Builder form is used with music-stream attributes, and older releases
        // use the constructor. Both limit simultaneous effect streams to 5.
        if (Build.VERSION.SDK_INT >= 21) {
            // release version
            mSoundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()).build();
        } else {
            // old version
            mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /*函数名：playBgm
     * 函数功能：创建MediaPlayer并异步准备，准备完成后循环播放背景音乐。
     * 传入参数一：上下文
     * 传入参数二：音频资源ID
     * */
    public void playBgm(final Context context, final int rawId) {
        // A non-positive rawId names no resource, so the call does nothing.
        if (rawId <= 0)
            return;

        // An existing player is resumed instead of rebuilt, so playback after pauseBgm continues
        // where it stopped. Looping is set in onPrepared: a player still preparing starts there.
        if (bgPlayer != null) {
            if (bgPlayer.isLooping()) bgPlayer.start();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                bgPlayer = new MediaPlayer();

                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId);
                try {
                    bgPlayer.setDataSource(context, uri);
                    // prepareAsync returns at once; playback begins only in onPrepared, with
                    // looping on. A source that fails to open is never prepared.
                    bgPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    // Each failure is only logged, and bgPlayer stays set. A later playBgm then
                    // returns early without starting (isLooping is false), and only stopBgm clears
                    // it.
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bgPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                        bgPlayer = mediaPlayer;
                    }
                });
            }
        }.run();
    }

    /*函数名：pauseBgm
     * 函数功能：暂停播放
     * */
    public void pauseBgm() {
        // Only a player that is currently playing is paused. A paused player resumes through
        // playBgm.
        if (bgPlayer != null && bgPlayer.isPlaying())
            bgPlayer.pause();
    }

    /*函数名：stopBgm
     * 函数功能：音频播放终端，释放播放对象。
     * */
    public void stopBgm() {
        // Any player is released, paused or still preparing; a prepared one (looping is set in
        // onPrepared) is stopped first.
        if (bgPlayer != null) {
            if (bgPlayer.isLooping()) bgPlayer.stop();
            // Releasing and nulling the field lets the next playBgm build a fresh player.
            bgPlayer.release();
            bgPlayer = null;
        }
    }

    /*函数名：isLoadedSound
     * 函数功能：判定音效是否已加载。
     * 传入参数一：音效名
     * */
    public boolean isLoadedSound(String rawName) {
        // This is true once a load for this name returned a positive sample ID, even if the pool
        // has not finished decoding it.
        return soundIds.get(rawName) != null;
    }

    /*函数名：loadPlaySoundFromStorage
     * 函数功能：加载预制音效。
     * 传入参数一：上下文
     * 传入参数二：音频文件名
     * 传入参数三：音频文件路径（包含"asset"时从assets加载）
     * 传入参数四：加载回调
     * 若回调存在，则加载完毕后执行其回调函数。
     * */
    public void loadPlaySoundFromStorage(Context context, String soundFileName, String soundPath, final AudioMediaCallback finishCallback) {
        // A null or empty name skips everything, including the callback.
        if (!TextUtils.isEmpty(soundFileName)) {
            int sound = 0;
            try {
                // Any path containing "asset" selects the assets branch. The file name is then
                // opened from the assets root, and soundPath is not used in the lookup.
                if (soundPath.contains("asset")) {
                    AssetManager am = context.getAssets();
                    AssetFileDescriptor afd = am.openFd(soundFileName);
                    // SoundPool.load returns a sample ID at once and decodes in the background. 0
                    // means the load did not start, so only positive IDs are stored.
                    sound = mSoundPool.load(afd, 1);
                    if (sound > 0) {
                        soundIds.put(soundFileName, sound);
                    }
                } else {
                    File soundFile = new File(soundPath + "/" + soundFileName);
                    // A missing file reports onSoundLoadErr and returns before any load-complete
                    // listener is set.
                    if (!soundFile.exists()) {
                        if (finishCallback != null) {
                            finishCallback.onSoundLoadErr("spund file not exist " + soundFileName);
                        }
                        return;
                    }
                    sound = mSoundPool.load(soundPath + "/" + soundFileName, 1);
                    if (sound > 0) {
                        soundIds.put(soundFileName, sound);
                    }
                }
                if (soundPath.contains("asset")) {
                    Log.d("LoadInfo", "Asset Sound  " + sound);
                } else {
                    Log.d("LoadInfo", "Storage Sound  " + sound);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (finishCallback != null) {
                // This listener replaces any earlier one on the pool. It calls onSoundLoadFinish
                // for every later completion, whichever sample it belongs to, until another loader
                // replaces it, and it does not check status.
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        finishCallback.onSoundLoadFinish();
                    }
                });
            }
        }
    }

    /*函数名： loadSoundListFromStorage
     * 函数功能：批量加载音效列表。
     * 传入参数一：上下文
     * 传入参数二：音效名与文件名的列表
     * 传入参数三：音频文件路径（包含"asset"时从assets加载）
     * 传入参数四：全部加载完毕时的回调
     * */
    public void loadSoundListFromStorage(Context context, HashMap<String, String> soundList, String soundFilePath, final AudioMediaCallback finishCallback) {
        // finishCallback must be non-null here. It fires when every load of this list has
        // completed, whatever was loaded earlier; with 3 entries, at the third completion.
        loadCount = 0;
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loadCount--;
                // Each completion lowers the count by one, and the callback fires whenever the
                // result is zero or less. With 2 counted loads it fires at the second completion
                // and again for any later one.
                if (loadCount <= 0) {
                    finishCallback.onSoundLoadFinish();
                }
            }
        });
        if (soundList != null && soundList.size() > 0) {
            Set<String> keys = soundList.keySet();
            // Map keys become the names playSound uses. Values are file names, resolved in assets
            // or under soundFilePath.
            for (Object key : keys) {
                String file = soundList.get(key);
                try {
                    int sound = 0;
                    if (soundFilePath.contains("asset")) {
                        AssetManager am = context.getAssets();
                        AssetFileDescriptor afd = am.openFd(file);
                        sound = mSoundPool.load(afd, 1);
                        if (sound > 0) {
                            soundIds.put((String) key, sound);
                        }
                    } else {
                        // Unlike the single-file loader, no existence check is made here.
                        sound = mSoundPool.load(soundFilePath + "/" + file, 1);
                        if (sound > 0) {
                            soundIds.put((String) key, sound);
                        }
                    }
                    // Only loads that returned a positive ID are counted, so entries that failed
                    // to start do not hold back the callback.
                    if (sound > 0) loadCount++;
                    if (soundFilePath.contains("asset")) {
                        Log.d("LoadInfo", "Asset Sound  " + key);
                    } else {
                        Log.d("LoadInfo", "Storage Sound  " + key);
                    }
                } catch (IOException e) {
                    // An asset that cannot be opened skips its entry, and the remaining entries
                    // still load.
                    e.printStackTrace();
                }
            }
        }
    }

    /*函数名：loadSoundListFromIds
     * 函数功能：加载预制音效，通过音频资源ID加载。
     * 传入参数一：上下文
     * 传入参数二：音效名与资源ID的列表
     * 传入参数三：全部加载完毕时接收消息的Handler
     * */
    public void loadSoundListFromIds(Context context, HashMap<String, Integer> soundList, final Handler finishCallback) {
        loadCount = 0;
        // This uses the same counting as loadSoundListFromStorage, but signals completion by
        // sending what=1 to the Handler, which must be non-null.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loadCount--;
                if (loadCount <= 0) {
                    finishCallback.sendEmptyMessage(1);
                }
            }
        });
        if (soundList != null && soundList.size() > 0) {
            Set<String> keys = soundList.keySet();
            for (Object key : keys) {
                // A null value in the map throws NullPointerException when unboxed to int.
                int soundid = soundList.get(key);
                int sound = mSoundPool.load(context, soundid, 1);
                if (sound > 0) {
                    soundIds.put((String) key, sound);
                    loadCount++;
                }
            }
        }
    }

    /*函数名：playSound
     * 函数功能：播放音频
     * 传入参数一：音效名
     * */
    public void playSound(String ressoundName) {
        Integer soundId = soundIds.get(ressoundName);
        if (soundId == null)
            return;
        // Unknown names are ignored. Play uses full volume on both channels, priority 1, no repeat
        // (0) and normal rate (1).
        mSoundPool.play(soundId, 1, 1, 1, 0, 1);
    }

    //带音量参数的播放音频函数,函数功能同上。
    public void playSound(String ressoundName, float volume) {
        Integer soundId = soundIds.get(ressoundName);
        if (soundId == null)
            return;
        // volume is applied to both left and right channels. SoundPool expects values from 0.0 to
        // 1.0.
        mSoundPool.play(soundId, volume, volume, 1, 0, 1);
    }

    //根据播放Id播放音效
    public int playSound(Integer soundId) {
        // soundId here is a sample ID, as returned by getSoundID, not a name. The method returns
        // the stream ID from play (0 if play failed), or -1 for null.
        if (soundId == null)
            return -1;
        //播放音效
        int ret = mSoundPool.play(soundId, 1, 1, 1, 0, 1);
        return ret;
    }

    /*函数名：stopSound
     * 函数功能：终止音频播放
     * 传入参数一：播放流ID
     * */
    public void stopSound(Integer mSoundId) {
        // This takes a stream ID from playSound(Integer), not a sample ID. The null and -1
        // "nothing" markers are ignored.
        if (mSoundId == null)
            return;

        if (mSoundId == -1)
            return;
        //停止音效
        mSoundPool.stop(mSoundId);
    }

    //释放播放音频对象对应带有资源流ID内存空间
    public void releaseSound() {
        // Clearing the names makes isLoadedSound false and playSound a no-op for every effect.
        if (soundIds != null)
            soundIds.clear();
        if (mSoundPool != null)
            mSoundPool.release();
    }

    //根据音效名获取对应id
    public int getSoundID(String ressoundName) {

        // A null or unknown name yields -1, the same marker playSound(Integer) returns and
        // stopSound ignores.
        if (ressoundName == null)
            return -1;

        Integer soundId = soundIds.get(ressoundName);
        if (soundId == null)
            return -1;
        return soundId;
    }

    //下端：音乐部分函数定义区
    public abstract static class AudioMediaCallback {
        /**
         * Both hooks do nothing by default, so a subclass overrides only the ones it needs.
         */
        public void onSoundLoadFinish() {

        }

        public void onSoundLoadErr(String err) {

        }
    }
}
