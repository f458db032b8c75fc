/*
 * Draws a pause panel over the video and turns remote keys into messages on the handler passed in.
 * start builds the focus tables and marks the view as started. Enter with no focused button shows
 * the panel and sends 0, Enter on "resume" closes it and sends 1, and Enter on "skip" closes it
 * and sends 2. Arrow keys move focus between the two buttons only while the panel is shown. A
 * button shows focus by swapping its clip for the "_on" image.
 */
package cn.lanbedor.highlights.lesson;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayerView extends SpriteView {
	/**
	 * Time in milliseconds of the last accepted key, used for the 200 ms debounce in onKeyDown.
	 */
	long keydown_time;

	final int TAG_BG = 10;
	final int BTN_RESUME = 31;
	final int BTN_SKIP = 32;
	Handler videoHandler;

	boolean isShow = false;

	/**
	 * For each button key there is a list of four neighbour tags, indexed 0 up, 1 right, 2 down, 3
	 * left as chosen in processDirectKeyDown.
	 */
	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();
    Map<String, ArrayList<Integer>> current_map;
	/**
	 * An empty string means no button has focus; processEnter treats that as a request to open the
	 * panel.
	 */
	String focus_key;

	public PlayerView(Context context,Handler videoHandler) {
		super(context);

		this.videoHandler = videoHandler;
		focus_key = "";
		keydown_time = 0;
	}

	public void start() {
		super.start();

		// The tables must be filled before current_map points at them, or the first arrow key
		// would find no entry.
		initMapData();

		current_map = main_ui_map;

		startWhenBitmapsReady();

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	private void initMapData() {
		map_key_tag.put("resume", BTN_RESUME);
		map_key_tag.put("skip", BTN_SKIP);

		// Every direction from "resume" leads to "skip" and back, so any arrow toggles focus; no
		// entry is -1.
		ArrayList<Integer> resume_chs = new ArrayList<Integer>();
		resume_chs.add(BTN_SKIP);
		resume_chs.add(BTN_SKIP);
        resume_chs.add(BTN_SKIP);
        resume_chs.add(BTN_SKIP);
		main_ui_map.put("resume", resume_chs);

		ArrayList<Integer> skip_chs = new ArrayList<Integer>();
		skip_chs.add(BTN_RESUME);
		skip_chs.add(BTN_RESUME);
        skip_chs.add(BTN_RESUME);
        skip_chs.add(BTN_RESUME);
		main_ui_map.put("skip", skip_chs);
	}

	public void showUI()
	{
		isShow = true;
		addClipSprite("pausebg.png",TAG_BG,640,360,true);
		addClipSprite("button_play.png",BTN_RESUME,483,360,true);
		addClipSprite("button_starttest.png",BTN_SKIP,777,360,true);
		// Opening always focuses "resume", so a second Enter resumes playback.
		setItemFocus("resume", true); // default focus
	}

	public void closeUI()
	{
		isShow = false;
		removeSpriteByTag(TAG_BG);
		removeSpriteByTag(BTN_RESUME);
		removeSpriteByTag(BTN_SKIP);
		// Clearing focus_key to "" makes the next Enter reopen the panel and pause.
		setItemFocus("resume", false);
	}

	private void startWhenBitmapsReady() {
		status = STATUS_GAME_STARTED;
	}

	/**
	 * Updates focus_key first, then swaps the clip only if the button sprite exists. While the
	 * panel is closed, only the focus key changes.
	 */
	public void setItemFocus(String i_focus_key, boolean b_focus) {
		if (b_focus) {
			focus_key = i_focus_key;
		} else {
			focus_key = "";
		}

		String key_clip = null;
		if(i_focus_key.equals("resume")) {
			if (b_focus) {
				key_clip = "button_play_on.png";
			} else {
				key_clip = "button_play.png";
			}
		} else if(i_focus_key.equals("skip")) {
			if (b_focus) {
				key_clip = "button_starttest_on.png";
			} else {
				key_clip = "button_starttest.png";
			}
		}
		Sprite sprite = getSpriteByTag(map_key_tag.get(i_focus_key));
		if (sprite != null) {
			((ClipSprite) sprite).replaceClip(clipsSet.get(key_clip));
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		// While a sprite action runs, every key is consumed and ignored.
		if(this.actionManager.isActionRunning()){
			Log.i(TAG,"it is sprite action running");
			return true;
		}

		if (this.status == STATUS_GAME_STARTED) {
			long now_time = System.currentTimeMillis();
			// Keys within 200 ms of the previous one are swallowed. The timestamp is updated for
			// unhandled keys too.
			if ((now_time - keydown_time) <= 200) {
				return true;
			}
			keydown_time = now_time;
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				processEnter();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				processDirectKeyDown(keyCode);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				processDirectKeyDown(keyCode);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				processDirectKeyDown(keyCode);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				processDirectKeyDown(keyCode);
				return true;
			}
		} else if (this.status == STATUS_GAME_OVER) {
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {//返回OK
				((Activity) context).finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void processDirectKeyDown(int keyCode) {
		if (!isShow) return;

		Log.i(TAG, "direct:" + keyCode);
		// Up and any other code keep index 0. For example, with focus on "resume", RIGHT gives
		// index 1, which maps to tag 32, which getMapIntegerKey turns back into "skip".
		int index = 0;
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			index = 1;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			index = 3;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			index = 2;
		}
		int nTag = current_map.get(focus_key).get(index);
		// -1 would mark a direction with no neighbour.
		if(nTag == -1) return;
		if (current_map == main_ui_map){
			setItemFocus(focus_key, false);
			setItemFocus(this.getMapIntegerKey(map_key_tag, nTag), true);
		}
	}

	private void processEnter() {
		// The current focus key picks the action, and the matching message is sent only after the
		// panel's own state has changed.
		if(current_map == main_ui_map)
		{
			if(focus_key.equals("resume")){
				closeUI();
				if(videoHandler != null)
					videoHandler.sendEmptyMessage(1);
			}
			else if(focus_key.equals("skip"))
			{
				closeUI();
				if(videoHandler != null)
					videoHandler.sendEmptyMessage(2);
			}
			else{
				showUI();
				if(videoHandler != null)
					videoHandler.sendEmptyMessage(0);
			}
		}
	}
}
