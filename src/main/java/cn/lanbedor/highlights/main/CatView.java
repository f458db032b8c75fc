/*
 * Draws a 5-by-3 grid of fifteen course covers for one level over a background, and moves focus
 * between them with the D-pad through a neighbour table. Each cover carries lock, unpaid-lock and
 * download overlay sprites. start reads the purchase state, builds the table, adds the sprites,
 * hides overlays by pack state and restores the last focused cell. Enter on a cover opens the
 * player when its pack is readable, starts a download when the pack is free or paid but not
 * readable, and otherwise goes to login or payment. Key presses are dropped during a download,
 * during a sprite animation, or within 200 ms of the last accepted press.
 */
package cn.lanbedor.highlights.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.action.MoveTo;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.download.Async_download;
import cn.lanbedor.highlights.lesson.PlayerActivity;
import cn.lanbedor.highlights.login.LoginActivity;
import cn.lanbedor.highlights.pay.PayActivity;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Grid of course covers for one level.
 */
public class CatView extends SpriteView {

	/**
	 * The four sprite families sit 20 tags apart (31, 51, 71, 91), so setItemFocus reaches every
	 * sprite of cell i as BTN_C1 + i + a * 20; grid must stay at 20 or below or the families
	 * overlap.
	 */
	final int TAG_BG = 10;
	final int BTN_C1 = 31;
	final int TAG_MASK_C1 = 51;
	final int TAG_LOCK_C1 = 71;
	final int TAG_DL_C1 = 91;
	int grid = 15;// 15grid for each level
	int col_len = 5;// 5 lid for each row
	String focus_key;// the current focus lid
	/**
	 * Indexed by level minus one; start fills it from PackData ids 611 to 614.
	 */
	boolean lidBuyState[] = { false, false, false, false };// paid for 4
															// levels?
	int focus_total_cno;
	/**
	 * The 1-based cell last given focus, saved as "recent_grid" when a course opens.
	 */
	int recent_grid;
	int klevel;
	/**
	 * Set in startDownload and cleared by its handler or by a failed prepare; onKeyDown swallows
	 * every key while it is true.
	 */
	boolean thread_processing = false;// true while a download is running

	ArrayList<Sprite> bsSprites;


	/**
	 * main_ui_map maps a key "cN" to four neighbour tags in the order up, right, down, left, with
	 * -1 at an edge; map_key_tag maps "cN" to its cover tag.
	 */
	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();

	Map<String, ArrayList<Integer>> current_map;// represents which view is
												// displayed currently

	long keydown_time = 0;

	public CatView(Context pContext, int _klevel) {
		super(pContext);
		bsSprites = new ArrayList<Sprite>();
		klevel = _klevel;
	}

	@Override
	public void start() {
		super.start();
		for (int i = 0; i < 4; i++) {
			// Level index i maps to purchase id 611 + i, the same base processEnter uses for
			// iLevel.
			lidBuyState[i] = PackData.getIsBuy(context, i + 611);
		}
		initMapData();
		current_map = main_ui_map;
		startWhenBitmapsReady();
		setFocusableInTouchMode(true);

		// Defaults to cell 1. A saved cell above 10 lies in the bottom row, so the grid is
		// scrolled up to bring it into view.
		int no = SharedDataUtil.getIntValue(context, "recent_grid", 1);// grid
																	// number
		setItemFocus("c" + no, true);
		if (no > 10) {
			initMapUI(2);// scroll the grid up one row
		}
	}

	/**
	 * Builds the key-to-tag lookup and the neighbour table of each grid item
	 */
	private void initMapData() {
		for (int i = 0; i < grid; i++) {
			map_key_tag.put("c" + (i + 1), BTN_C1 + i);
		}
		// collect the neighbours of each picture
		for (int i = 0; i < grid; i++) {
			// Example for i = 6 (c7): up 32 (c2), right 38 (c8), down 42 (c12), left 36 (c6); none
			// of the edge flags hold because 7 is neither in the first or last five, nor 1 or 0
			// modulo 5.
			ArrayList<Integer> arr = new ArrayList<Integer>();
			// top row?
			boolean flag_up = (i + 1) < (col_len + 1) ? true : false;
			// bottom row?
			boolean flag_down = (i + 1) > (grid - col_len) ? true : false;
			// left column?
			boolean flag_left = ((i + 1) % col_len == 1) ? true : false;
			// right column?
			boolean flag_right = ((i + 1) % col_len == 0) ? true : false;

			// neighbour tags in the order up, right, down, left;
			// -1 where there is none
			if (flag_up) {
				arr.add(-1);
			} else {
				arr.add(BTN_C1 + i - col_len);
			}
			if (flag_right) {
				arr.add(-1);
			} else {
				arr.add(BTN_C1 + i + 1);
			}
			if (flag_down) {
				arr.add(-1);
			} else {
				arr.add(BTN_C1 + i + col_len);
			}
			if (flag_left) {
				arr.add(-1);
			} else {
				arr.add(BTN_C1 + i - 1);
			}
			main_ui_map.put("c" + (i + 1), arr);
		}
	}

	@Override
	public void onViewCreated() {
		super.onViewCreated();
	}

	private void startWhenBitmapsReady() {
		status = STATUS_GAME_STARTED;
		// The background and all four sprites of every cell go into bsSprites, so a scroll moves
		// them together.
		Sprite bgs = addSprite("bg2", TAG_BG, 0, 0, false);
		bsSprites.add(bgs);
		for (int i = 0; i < grid; i++) {
			// Column i % 5 gives x = 168 + 236 * col, and row i / 5 gives y = 266 + 297 * row; for
			// example, i = 7 lands at (640, 563). The overlays use the same position, so they
			// stack on the cover.
			ClipSprite csInstance = addClipSprite("cover_k" + klevel + "_"
					+ (i + 1) + ".png", BTN_C1 + i, 168 + (i % 5) * 236, 266
					+ (i / 5) * 297, true);
			bsSprites.add(csInstance);

			csInstance = addClipSprite("cover_lock.png", TAG_MASK_C1 + i, 168
					+ (i % 5) * 236, 266 + (i / 5) * 297, true);
			bsSprites.add(csInstance);
			csInstance = addClipSprite("cover_locknobuy.png", TAG_LOCK_C1 + i,
					168 + (i % 5) * 236, 266 + (i / 5) * 297, true);
			bsSprites.add(csInstance);
			ClipSprite dl = addClipSprite("bookdown.png", TAG_DL_C1 + i, 168
					+ (i % 5) * 236, 266 + (i / 5) * 297, true);
			bsSprites.add(dl);
		}

		updateCourseUIState();
	}

	void setVisibleByTag(int tag, boolean vi) {
		Sprite ts = getSpriteByTag(tag);
		if (ts != null) {
			ts.setVisible(vi);
		}
	}

	void updateCourseUIState() {
		// Each cell is course cno = (klevel - 1) * 15 + i + 1; for example, level 2 cell 0 is
		// course 16. Free or paid and readable hides all overlays. Free or paid but unread hides
		// only the unpaid lock. Otherwise the download icon is hidden. The method only hides
		// overlays and never shows them again.
		boolean level_buy_state = lidBuyState[klevel - 1];
		for (int i = 0; i < grid; i++) {
			int cno = (klevel - 1) * grid + i + 1;
			if (PackData.freepack[cno - 1] || level_buy_state == true) {
				if (PackData.canReadPack[cno - 1] == true) {
					setVisibleByTag(TAG_MASK_C1 + i, false);
					setVisibleByTag(TAG_LOCK_C1 + i, false);
					setVisibleByTag(TAG_DL_C1 + i, false);
				} else {
					setVisibleByTag(TAG_LOCK_C1 + i, false);
				}
			} else {
				setVisibleByTag(TAG_DL_C1 + i, false);
			}
		}
	}

	/*
	 * Set style for the current selecting cassette,change status
	 */
	public void setItemFocus(String pKey, boolean pFocus) {
		if (pFocus) {
			focus_key = pKey;
		} else {
			focus_key = "";
		}
		for (int i = 0; i < grid; i++) {
			if (pKey.equals("c" + (i + 1))) {
				focus_total_cno = (klevel - 1) * grid + (i + 1);
				for (int a = 0; a < 4; a++) {
					// a = 0..3 yields the cover, mask, lock and download tags; for example, c3
					// gives 33, 53, 73 and 93. Only the download sprite swaps its clip between the
					// focused and plain icon.
					int tag = map_key_tag.get(pKey) + a * 20;
					Sprite ts = getSpriteByTag(tag);
					if (tag >= TAG_DL_C1 && tag <= TAG_DL_C1 + grid - 1) {
						if (pFocus)
							((ClipSprite) ts).replaceClip(clipsSet
									.get("bookdown_on.png"));
						else
							((ClipSprite) ts).replaceClip(clipsSet
									.get("bookdown.png"));
					}
					if (ts != null) {
						if (pFocus) {
							// Every focused sprite also records its 1-based cell for processEnter
							// to save.
							recent_grid = (i + 1);
							ts.scale(1.1f);
						} else
							ts.scale(1.0f);
					}
				}
				// Keys are unique, so the search stops at the first match.
				break;
			}
		}
	}

	/**
	 * Scrolls the grid up one row when type is 2 and it is not scrolled yet
	 */
	void initMapUI(int type) {
		if (type == 2) {
			Sprite moveElement = getSpriteByTag(TAG_BG);
			// A background y of 0 or more means the grid is not scrolled yet, which keeps the
			// 334-pixel shift from being applied twice.
			if (moveElement.getY() >= 0) {
				MoveTo ma;
				Iterator<Sprite> iterator = bsSprites.iterator();
				while (iterator.hasNext()) {
					Sprite spr = iterator.next();
					ma = MoveTo.actionWithDuration(spr, 150, spr.getX(),
							spr.getY() + (-334));
					actionManager.addAction(ma, 1);
				}
			}
		}
	}

	private void processDirectKeyDown(int keyCode) {
		Log.i(TAG, "direct:" + keyCode);
		// The index selects from the up, right, down, left list; DPAD_UP keeps the default 0.
		int direction_id = 0;
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			direction_id = 2;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			direction_id = 3;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			direction_id = 1;
		}

		// A -1 neighbour means the focus is at that edge, so the key does nothing.
		int intent_tag = current_map.get(focus_key).get(direction_id).intValue();
		if (intent_tag == -1) {
			return;
		}

		if (current_map == main_ui_map) {
			// Unfocus comes first because each call overwrites focus_key.
			setItemFocus(focus_key, false);
			setItemFocus(getMapIntegerKey(map_key_tag, intent_tag), true);
			if (direction_id == 2) {
				Sprite bgs = getSpriteByTag(TAG_BG);
				// Moving down into the bottom row (tags 41 to 45) while unscrolled shifts every
				// sprite up 334; the matching branch below shifts them back when moving up into
				// the top row (31 to 35) while scrolled.
				if (intent_tag >= (grid - col_len + BTN_C1) && bgs.getY() >= 0) {
					MoveTo ma;
					Iterator<Sprite> iterator = bsSprites.iterator();
					while (iterator.hasNext()) {
						Sprite spr = iterator.next();
						ma = MoveTo.actionWithDuration(spr, 150, spr.getX(),
								spr.getY() + (-334));
						actionManager.addAction(ma, 1);
					}
				}
			}
			if (direction_id == 0) {
				Sprite bgs = getSpriteByTag(TAG_BG);
				if (intent_tag <= (col_len - 1 + BTN_C1) && bgs.getY() < 0) {
					MoveTo ma;
					Iterator<Sprite> iterator = bsSprites.iterator();
					while (iterator.hasNext()) {
						Sprite spr = iterator.next();
						ma = MoveTo.actionWithDuration(spr, 150, spr.getX(),
								spr.getY() + (334));
						actionManager.addAction(ma, 1);
					}
				}
			}
		}
	}

	private void gotoBuy() {
		// An empty session goes to login, otherwise to payment; either way the saved focus resets
		// to cell 1.
		if (TextUtils.isEmpty(SharedDataUtil.getSession(context))) {
			// not log in yet, go to login interface
			Intent intent = new Intent(context, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent(context, PayActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			context.startActivity(intent);
		}
		SharedDataUtil.setIntValue(context, "recent_grid", 1);
	}

	/**
	 * Respond to the Enter event
	 */
	private void processEnter() {
		if (current_map == main_ui_map) {
			if (PackData.freepack[focus_total_cno - 1] == true) {
				if (PackData.canReadPack[focus_total_cno - 1] == true) {
					SharedDataUtil.setIntValue(context, "recent_grid",
							recent_grid);
					// Example: course 17 gives iLevel 612 and iIndex 2, the level's purchase id
					// and the course's 1-based place in it.
					int iLevel = (focus_total_cno - 1) / 15 + 611;
					int iIndex = (focus_total_cno - 1) % 15 + 1;
					Intent _intent = new Intent(PlayerActivity.newIntent(
							context, iLevel, iIndex, focus_total_cno));
					_intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					context.startActivity(_intent);
				} else {
					startDownload(focus_total_cno);
				}
			} else if (lidBuyState[klevel - 1] == true) {
				if (PackData.canReadPack[focus_total_cno - 1] == true) {
					SharedDataUtil.setIntValue(context, "recent_grid",
							recent_grid);
					int iLevel = (focus_total_cno - 1) / 15 + 611;
					int iIndex = (focus_total_cno - 1) % 15 + 1;
					Intent _intent = new Intent(PlayerActivity.newIntent(
							context, iLevel, iIndex, focus_total_cno));
					_intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					context.startActivity(_intent);
				} else {
					startDownload(focus_total_cno);
				}
			} else {
				gotoBuy();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// The guards run in order: a running download, then a running animation, then the 200 ms
		// debounce.
		if (thread_processing) {
			return true;
		}
		if (actionManager.isActionRunning()) {
			Log.i(TAG, "it is sprite action running");
			return true;
		}
		if (status == STATUS_GAME_STARTED) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - keydown_time <= 200) {
				return true;
			}
			// The time is updated only for accepted presses, so a held key repeats at most every
			// 200 ms.
			keydown_time = currentTime;
			if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				processEnter();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				processDirectKeyDown(keyCode);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				processDirectKeyDown(keyCode);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				processDirectKeyDown(keyCode);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				processDirectKeyDown(keyCode);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
			    // Back clears the saved focus state and then falls through to the superclass
			    // handling.
			    SharedDataUtil.setIntValue(context, "recent_focus_cno", -1);
			    SharedDataUtil.setIntValue(context, "recent_grid", 1);
			}
		} else if (status == STATUS_GAME_OVER) {
			if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				((Activity) context).finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startDownload(final int total_cno) {
		// Set before the download begins so that no key can start a second one.
		thread_processing = true;
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 0 means success: the readable flag is stored under KEY_CanReadPack plus the
				// course number and mirrored in memory, and the overlays are refreshed. Any other
				// code shows msg.obj as text.
				if (msg.what == 0) {
					thread_processing = false;
					Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show();
					SharedDataUtil.setBooleanValue(context, PackData.KEY_CanReadPack
							+ total_cno, true);
					PackData.canReadPack[total_cno - 1] = true;
					updateCourseUIState();
				} else {
					thread_processing = false;
					Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT)
							.show();
				}
			};
		};

		Async_download download = new Async_download((Activity) context,
				PackData.zip_storage[total_cno - 1],
				PackData.pack_direct[total_cno - 1], true, handler);
		// When prepare_download fails, the flag is cleared here, since the handler will never run.
		if (download.prepare_download()) {
			download.execute(new String[] { PackData.zip_download_url[total_cno - 1] });
		} else {
			thread_processing = false;
			Toast.makeText(context, "下载失败 本机容量不足50MB", Toast.LENGTH_SHORT)
					.show();
		}
	}

}
