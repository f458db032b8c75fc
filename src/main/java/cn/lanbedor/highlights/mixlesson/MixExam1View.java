/*
 * Runs a two-picture word quiz on a sprite view driven by a D-pad. loadExamRes loads the images on
 * a worker thread: the background, the question and picture images for words 1..word, and the
 * exam_ui atlas with its horn animation. Once sounds are loaded, setExam lays out the question.
 * The correct picture and one random wrong picture go into randomly chosen slots, with a focus
 * frame over the selection. onKeyDown debounces keys, moves focus through main_ui_map and
 * map_key_tag, and checks Enter by comparing cur_selindex with right_index. A right answer scores
 * on the host activity and calls finishExam there.
 */
package cn.lanbedor.highlights.mixlesson;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.AnimationSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.base.sprite.entity.AnimEntity;
import cn.lanbedor.highlights.base.sprite.entity.AnimFrame;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.bean.Voc;
import cn.lanbedor.highlights.constant.PackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MixExam1View extends SpriteView {
	/**
	 * Sprite tags used to find, move and remove sprites. The question-number group uses
	 * TAG_QUE_TAG, TAG_QUE_TAG + 1 and TAG_QUE_TAG + 2.
	 */
	final int TAG_BG = 10;
	final int TAG_PLATTIME = 11;
	final int TAG_QUE = 21;
	final int TAG_PIC1 = 22;
	final int TAG_PIC2 = 23;
	final int TAG_FRAME = 24;
	final int TAG_LABA = 101;
	final int TAG_QUE_TAG = 800;

	/**
	 * Navigation map read by processDirectKeyDown. setExam points it at main_ui_map, which must
	 * happen before any direction key is handled.
	 */
	Map<String, ArrayList<Integer>> current_map;
	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();

	/**
	 * Focus key to sprite tag; processDirectKeyDown looks it up in reverse through
	 * getMapIntegerKey.
	 */
	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();

	int lesson;
	int word;
	int cur_word;
	int unit;
	int classno;
	/**
	 * Stays true until a wrong Enter in the current question, and decides whether a correct answer
	 * adds to the score.
	 */
	boolean first_right;

	/**
	 * Slot holding the correct picture (0 = left, 1 = right), compared with cur_selindex, the slot
	 * under the frame.
	 */
	int right_index;
	int cur_selindex = 0;
	/**
	 * Counts focus shows since setExam; every multiple of 5 replays the question.
	 */
	int cur_select_count = 1;
	int curexam;
	AnimEntity laba_animEntity;
	String focus_key;
	private ArrayList<Voc> vocDatas;

	public void setVocDatas(ArrayList<Voc> vocDatas) {
		this.vocDatas = vocDatas;
	}

	private ArrayList<Voc> pageVocDatas = new ArrayList<Voc>();
	ArrayList<Sprite> bsSprites;

	public MixExam1View(Context context, int lesson, int word, int cur_word,
			int curexam) {
		super(context);
		this.lesson = lesson;
		this.curexam = curexam;
		this.word = word;
		// Lessons are grouped fifteen to a unit. Lesson 17 gives unit 16/15+1 = 2 and classno
		// 16%15+1 = 2; lesson 15 gives unit 1, classno 15.
		unit = (lesson - 1) / 15 + 1;
		classno = (lesson - 1) % 15 + 1;
		this.cur_word = cur_word;

		bsSprites = new ArrayList<Sprite>();
	}

	public void loadExamRes(SpriteLoadingCallback callback) {
		new Thread() {
			public void run() {
				HashMap<String, Integer> datas = new HashMap<String, Integer>();

				HashMap<String, String> storagePathMap = new HashMap<String, String>();

				datas.put("bg4.png", R.drawable.bg4);
				loadSingleImagesFromIds(datas, true, false);
				datas.clear();

				// Picture and question names per word, e.g. unit 2, classno 2, i = 0 gives
				// "pic_k2_2_1.png" stored at "k2/pic_k2_2_1.png".
				for (int i = 0; i < word; i++) {
					String picName = "pic_k" + unit + "_" + classno + "_"
							+ (i + 1) + ".png";
					storagePathMap.put(picName, "k" + unit + "/" + picName);

					String qaName = "qa_k" + unit + "_" + classno + "_"
							+ (i + 1) + ".png";
					storagePathMap.put(qaName, "k" + unit + "/" + qaName);
				}

				loadSingleImagesFromStorage(storagePathMap, PackData.pack_storage,
						false, false);

				TextureFrameJsonParser textureFrameJsonParser = new TextureFrameJsonParser(
						context);

				// Clip rectangles from exam_ui.json cut the exam_ui drawable into the named clips
				// used by addClipSprite, such as "numbg.png".
				HashMap<String, ClipEntity> hs = textureFrameJsonParser
						.parseClipFrame2("exam_ui.json");

				datas.clear();

				datas.put("exam_ui", R.drawable.exam_ui);

				loadClipSetImage(datas, hs, "exam_ui");

				laba_animEntity = new AnimEntity();

				ArrayList<AnimFrame> dHornFrames = textureFrameJsonParser
						.parseAnimLocalFrame("exam_ui.json", "horn_");

				laba_animEntity.setAnimFrames(dHornFrames);
				// Takes the atlas bitmap under "exam_ui", so this must follow the loadClipSetImage
				// call.
				laba_animEntity.setBitmap(bitmaps.get("exam_ui"));

				Log.d(TAG, "load ui res end");

				// Layout and the callback run here on the worker thread, and only if sounds were
				// already loaded.
				if (soundloaded) {
					setPlaytime();
					callback.onResLoadingEnd();
				}
			};
		}.start();
	}

	@Override
	public void onSoundLoadFinish() {
		super.onSoundLoadFinish();
	}

	private void setPlaytime() {
		addSprite("bg4.png", TAG_BG, 0f, 0f, false);
		setExam();
	}

	private void setExam() {
		// Each call builds a question: question and picture sprites are removed and re-added,
		// while background, frame and horn are added only if absent.
		first_right = true;
		if (getSpriteByTag(TAG_BG) == null) {
			addSprite("bg4.png", TAG_BG, 0f, 0f, false);
		}
		addClipSprite("numbg.png", TAG_QUE_TAG, 970, 39, true);
		addClipSprite("banner_ex.png", TAG_QUE_TAG + 1, 1160, 39, true);
		addClipSprite("num" + curexam + ".png", TAG_QUE_TAG + 2, 940, 39, true);
		removeSpriteByTag(TAG_QUE);
		addSprite("qa_k" + unit + "_" + classno + "_" + cur_word + ".png",
				TAG_QUE, 139, 37, false);

		float[] xs = new float[] { 356, 932 };

		// Random 0 or 1. At 0 the correct picture goes in the left slot, xs[0], and at 1 it goes
		// in the right slot.
		right_index = (int) ((Math.random() * 10000) % 2);
		Log.d(TAG, "correct index:" + right_index);

		removeSpriteByTag(TAG_PIC1);
		removeSpriteByTag(TAG_PIC2);
		String cname = "pic_k" + unit + "_" + classno + "_" + cur_word + ".png";

		int index = cur_word;

		// pick a different word as the wrong answer
		while (index == cur_word)
			index = (int) ((Math.random() * 10000) % word) + 1;

		String ename = "pic_k" + unit + "_" + classno + "_" + index + ".png";

		if (this.right_index == 0) {
			addSprite(cname, TAG_PIC1, xs[0], 386f, true);
			addSprite(ename, TAG_PIC2, xs[1], 386f, true);
		} else {
			addSprite(ename, TAG_PIC1, xs[0], 386f, true);
			addSprite(cname, TAG_PIC2, xs[1], 386f, true);
		}

		// The frame is created once; later questions keep it, and setItemFocus("pic1") below moves
		// it to the left picture.
		if (getSpriteByTag(TAG_FRAME) == null) {
			cur_selindex = 0;
			addClipSprite("exam1_frame1.png", TAG_FRAME, xs[cur_selindex],
					386f, true);
		}

		if (getSpriteByTag(TAG_LABA) == null) {
			if (laba_animEntity != null)
				addSprite(new AnimationSprite(laba_animEntity, TAG_LABA, 30f,
						20f, false, false, false));
		}

		if (audioMediaPlayer != null)
			play_que();

		// Fresh count of 1: the setItemFocus below sees 1, so no replay, and leaves it at 2.
		cur_selindex = 0;
		cur_select_count = 1;

		resetMapData();
		current_map = main_ui_map;

		setItemFocus("pic1", true);

		// Keys open only once the layout is ready; processEnter closes them again after a correct
		// answer.
		keydown_enable = true;
	}

	private void play_playtime() {
		audioMediaPlayer.playSound("playtime.mp3");
	}

	private void play_que() {
		Global.playWordSound(context, audioMediaPlayer, unit, classno, cur_word);
	}

	private void play_wrong() {
		// v is 1..3 here and 1..7 in play_right, picking one of several feedback clips.
		int v = ((int) ((Math.random() * 10000) % 3)) + 1;

		String f = "wrong" + v + ".mp3";

		audioMediaPlayer.playSound(f);
	}

	private void play_right() {
		int v = ((int) ((Math.random() * 10000) % 7)) + 1;

		String f = "good" + v + ".mp3";

		audioMediaPlayer.playSound(f);
	}

	@Override
	public void start() {
		super.start();
		// The started status is what lets onKeyDown route keys to answering.
		this.status = STATUS_GAME_STARTED;
		startWhenBitmapsReady();
		setFocusableInTouchMode(true);
	}

	// each list holds the target tags for up, right, down, left
	private void resetMapData() {
		main_ui_map.clear();
		map_key_tag.clear();
		map_key_tag.put("pic1", TAG_PIC1);
		map_key_tag.put("pic2", TAG_PIC2);

		ArrayList<Integer> pic1_al = new ArrayList<Integer>();
		// With two pictures every direction toggles to the other one. For "laba", index 0 (up) is
		// -1, meaning no move.
		pic1_al.add(TAG_PIC2);
		pic1_al.add(TAG_PIC2);
		pic1_al.add(TAG_PIC2);
		pic1_al.add(TAG_PIC2);
		main_ui_map.put("pic1", pic1_al);

		ArrayList<Integer> pic2_al = new ArrayList<Integer>();
		pic2_al.add(TAG_PIC1);
		pic2_al.add(TAG_PIC1);
		pic2_al.add(TAG_PIC1);
		pic2_al.add(TAG_PIC1);

		main_ui_map.put("pic2", pic2_al);

		ArrayList<Integer> laba_al = new ArrayList<Integer>();
		laba_al.add(-1);
		laba_al.add(TAG_PIC1);
		laba_al.add(TAG_PIC1);
		laba_al.add(TAG_PIC1);

		main_ui_map.put("laba", laba_al);

	}

	@Override
	public void onViewCreated() {
		super.onViewCreated();

	}

	/**
	 * show = false clears focus_key without counting. show = true records the key, moves the frame
	 * onto that picture, sets cur_selindex and counts the show.
	 */
	public void setItemFocus(String key, boolean show) {
		if (show)
			focus_key = key;
		else {
			focus_key = "";
		}

		if (key.equals("laba")) {
			Sprite s_laba = getSpriteByTag(map_key_tag.get(key));
			if (s_laba != null && show) {
				((AnimationSprite) s_laba).replay();
			}
		} else if (key.equals("pic1")) {

			Sprite s_pic = getSpriteByTag(map_key_tag.get(key));
			if (s_pic != null && show) {
				cur_selindex = 0;
				Sprite s = getSpriteByTag(TAG_FRAME);
				if (s != null) {
					s.setX(s_pic.getX());
					s.setY(s_pic.getY());
				}
			}
		} else if (key.equals("pic2")) {
			Sprite s_pic = getSpriteByTag(map_key_tag.get(key));
			if (s_pic != null && show) {
				cur_selindex = 1;
				Sprite s = getSpriteByTag(TAG_FRAME);
				if (s != null) {
					s.setX(s_pic.getX());
					s.setY(s_pic.getY());
				}
			}
		}

		// replay the question every fifth focus change
		if (show && cur_select_count % 5 == 0) {
			Log.d(TAG, "c = " + cur_select_count);

			play_que();

			AnimationSprite soundtag = (AnimationSprite) getSpriteByTag(TAG_LABA);
			if (soundtag != null) {
				soundtag.replay();
			}
		}

		if (show) {
			cur_select_count++;
		}
	}

	private void processDirectKeyDown(int keyCode) {
		Log.i(TAG, "direct:" + keyCode);

		// Up keeps index 0; down, left and right map to 2, 3 and 1, matching the order of the
		// resetMapData lists.
		int arr_index = 0;
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			arr_index = 2;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			arr_index = 3;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			arr_index = 1;
		}

		if (focus_key == null)
			return;

		int tag = current_map.get(focus_key).get(arr_index);

		if (tag == -1) {
			return;
		}

		// Hides the old focus before showing the new one so only the second call counts.
		if (current_map == main_ui_map) {
			setItemFocus(focus_key, false);
			String nextfocuskey = getMapIntegerKey(map_key_tag, tag);

			setItemFocus(nextfocuskey, true);
		}
	}

	private void processEnter() {
		if (current_map == main_ui_map) {
			// A correct answer blocks keys, then after 2500 ms advances cur_word, scores only if
			// no wrong Enter came first, and hands control to finishExam. A wrong answer leaves
			// keys enabled for another try.
			if (right_index == cur_selindex) {

				play_right();
				keydown_enable = false;
				this.postDelayed(new Runnable() {

					@Override
					public void run() {
						cur_word++;
						if (first_right)
							((MixLessonActivity) getContext()).score++;
						((MixLessonActivity) getContext()).finishExam();
					}
				}, 2500);

			} else {
				first_right = false;
				play_wrong();
			}
		}
	}

	boolean keydown_enable = false;
	/**
	 * Time of the last accepted key. With a key at 1000 ms, one at 1150 ms is dropped and one at
	 * 1250 ms is taken.
	 */
	long keydown_time = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The base handler runs first; unhandled keys reach it again at the end.
		super.onKeyDown(keyCode, event);
		if (!keydown_enable)
			return true;

		// Keys are swallowed while a sprite action is playing.
		if (actionManager.isActionRunning()) {
			Log.i(TAG, "it is sprite action running");
			return true;
		}

		// STATUS_GAME_STARTED is set in start() and is the answering state. In STATUS_GAME_OVER,
		// Enter closes the activity.
		if (status == STATUS_GAME_STARTED) {
			long cur_time = System.currentTimeMillis();
			if (cur_time - keydown_time <= 200)
				return true;
			keydown_time = cur_time;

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

		} else if (status == STATUS_GAME_OVER) {
			if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				((Activity) context).finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void startWhenBitmapsReady() {

	}

}
