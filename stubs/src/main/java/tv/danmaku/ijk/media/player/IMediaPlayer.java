/*
 * Stand-in for tv.danmaku.ijk.media.player.IMediaPlayer (ijkplayer-java, a native player that no
 * registry serves): only the listener types that PlayerActivity and IjkVideoView use.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
