/*
 * Declares the operations a playback controller offers: binding to a platform MediaPlayerControl
 * or an IjkVideoView, anchoring, and showing or hiding its controls.
 */
package cn.lanbedor.highlights.ijkmedia;

import android.view.View;
import android.widget.MediaController;

/**
 * 播放控制器接口
 */
public interface IMediaController {

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void setMediaPlayer(IjkVideoView player);

    void setAnchorView(View view);

    void show(int timeout);

    boolean isShowing();

    void hide();

    void showOnce(View view);

    void show();

    void setEnabled(boolean enabled);
}
