/*
 * Runs a two-choice picture-to-word quiz for one lesson, driven by D-pad and Enter keys.
 * loadExamRes loads the lesson's background, prompt, picture and word images and the shared exam
 * UI sheet on a worker thread, then parses the exam entries and calls setExam if sound loading is
 * already marked done. setExam lays out one question: the correct word image and one other word
 * image in random left or right slots, a selection frame and a horn animation. Arrow keys move
 * focus between the two slots through main_ui_map and setItemFocus, and Enter compares the focused
 * slot with right_index. A correct answer advances cur_word after a delay until it passes word,
 * then the LessonActivity's finishExam is called.
 */
package cn.lanbedor.highlights.lesson;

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
import cn.lanbedor.highlights.bean.Exam2;
import cn.lanbedor.highlights.bean.Voc;
import cn.lanbedor.highlights.constant.PackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Exam2View extends SpriteView {

	final int TAG_BG = 10;
	final int TAG_QUE = 21;
	final int TAG_PIC1 = 22;
	final int TAG_PIC2 = 23;
	final int TAG_FRAME = 24;
	final int TAG_QUE_PIC = 25;
	final int TAG_LABA = 101;

	/**
	 * Derived from lesson in the constructor and used in every resource and sound file name.
	 */
	int classno, unit;
	int cur_selindex = 0; // 当前选择
	int cur_word;// 当前单词
	int lesson;// 课号
	int word;// 单词数
	/**
	 * Slot holding the correct word image for the current question: 0 for the left slot, 1 for the
	 * right slot.
	 */
	int right_index;

	/**
	 * Counts focus entries for the current question. It restarts at 1 in setExam and drives the
	 * periodic prompt replay in setItemFocus.
	 */
	int cur_select_count = 1;
	/**
	 * Stays true only while no wrong Enter has been made on the current question, and decides
	 * whether a correct answer adds to the score.
	 */
	boolean first_right;
	/**
	 * Key of the focused item, or an empty string after a focus is left. It stays null until the
	 * first setExam.
	 */
	String focus_key;

	private ArrayList<Voc> vocDatas;
	private ArrayList<Voc> pageVocDatas = new ArrayList<Voc>();
	private Voc curVoc;
	ArrayList<Exam2> exam2Datas;

	public void setVocDatas(ArrayList<Voc> vocDatas) {
		this.vocDatas = vocDatas;
	}

	boolean keydown_enable = false;
	/**
	 * For each focus key, the target sprite tags indexed by direction: 0 for up and other keys, 1
	 * for right, 2 for down and 3 for left. A value of -1 blocks that move.
	 */
	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
	Map<String, ArrayList<Integer>> current_map;
	/**
	 * Maps focus keys to sprite tags. processDirectKeyDown looks this map up in reverse to turn a
	 * target tag back into a key.
	 */
	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();

	ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();

	/**
	 * Time of the last accepted key press, used for the 200 ms debounce in onKeyDown.
	 */
	long keydown_time = 0;

	AnimEntity laba_animEntity;

	public Exam2View(Context context, int lesson, int count) {
		super(context);
		this.lesson = lesson;
		word = count;
		// Lessons are grouped 15 to a unit. For example, lesson 17 gives unit 2 and classno 2, and
		// lesson 15 gives unit 1 and classno 15.
		unit = (lesson - 1) / 15 + 1;
		classno = (lesson - 1) % 15 + 1;
		cur_word = 1;

	}

	public void loadExamRes() {
		// Fields such as exam2Datas and laba_animEntity are assigned on this worker thread, not on
		// the UI thread.
		new Thread() {
			public void run() {

				HashMap<String, String> bitmapMap = new HashMap<String, String>();
				String resName = "bg_k" + unit + "_" + classno + ".png";
				bitmapMap.put(resName, "k" + unit + "/" + resName);
				// load
				for (int k = 0; k < word; k++) {
					int curNo = k + 1;
					resName = "pic_k" + unit + "_" + classno + "_" + curNo
							+ ".png";
					bitmapMap.put(resName, "k" + unit + "/" + resName);

					resName = "qb_k" + unit + "_" + classno + "_" + curNo
							+ ".png";
					bitmapMap.put(resName, "k" + unit + "/" + resName);

					resName = "word_k" + unit + "_" + classno + "_" + curNo
							+ ".png";
					bitmapMap.put(resName, "k" + unit + "/" + resName);
				}
				loadSingleImagesFromStorage(bitmapMap, PackData.pack_storage,
						false, false);

				HashMap<String, Integer> res_bgs = new HashMap<String, Integer>();
				TextureFrameJsonParser tfParser = new TextureFrameJsonParser(
						context);
				HashMap<String, ClipEntity> clipEntities = tfParser
						.parseClipFrame2("exam_ui.json");

				res_bgs.clear();
				res_bgs.put("exam_ui", R.drawable.exam_ui);
				loadClipSetImage(res_bgs, clipEntities, "exam_ui");

				laba_animEntity = new AnimEntity();
				ArrayList<AnimFrame> laba_animFrames = tfParser
						.parseAnimLocalFrame("exam_ui.json", "horn_");
				laba_animEntity.setAnimFrames(laba_animFrames);
				// Reads the bitmap stored under the exam_ui key, so this step comes after
				// loadClipSetImage for that key.
				laba_animEntity
						.setBitmap(bitmaps.get("exam_ui"));
				Log.d(TAG, "load ui res end");

				String json_reader_path = "exam_k" + unit + "_" + classno
						+ ".json";

				String fullName = PackData.pack_storage + "/k" + unit + "/"
						+ json_reader_path;

				exam2Datas = Global.parseExam2Data(fullName);

				// If sound loading is not yet marked done here, this thread builds no question.
				if(soundloaded&&exam2Datas!=null){
					setExam();
				}
			}
		}.start();
	}
	
	@Override
	public void onSoundLoadFinish() {
		super.onSoundLoadFinish();
	}

	private void setExam() {
		first_right = true;
		// load bg
		String bgName = "bg_k" + unit + "_" + classno + ".png";
		// The background is added only once and is kept for later questions.
		if (getSpriteByTag(TAG_BG) == null) {
			addSprite(bgName, TAG_BG, 0, 0, false);
		}

		// load que
		removeSpriteByTag(TAG_QUE);
		// The previous prompt image is removed before the new one is added under the same tag.
		bgName = "qb_k" + unit + "_" + classno + "_" + cur_word + ".png";
		addSprite(bgName, TAG_QUE, 139, 37, false);

		// load answer
		bgName = "pic_k" + unit + "_" + classno + "_" + cur_word + ".png";
		addSprite(bgName, TAG_QUE_PIC, 640, 265, true);

		float xs[] = new float[] { 356, 932 };

		// A random number in [0, 10000) taken mod 2 gives 0 or 1. A value of 0 places the correct
		// word at x 356 and the other word at x 932.
		right_index = (int) (Math.random() * 10000) % 2;
		Log.d(TAG, "correct index:" + right_index);

		removeSpriteByTag(TAG_PIC1);
		removeSpriteByTag(TAG_PIC2);
		String cur_pic_name = "word_k" + unit + "_" + classno + "_" + cur_word
				+ ".png";
		// Fallback distractor when no Exam2 entry has answer == cur_word. For example, word 5,
		// cur_word 3 gives 4, and cur_word 5 wraps to 1 (words are numbered from 1).
		int other_index = cur_word % word + 1;
		// The first entry whose answer equals cur_word supplies the other word. It overrides the
		// fallback above.
		for (Exam2 exam2 : exam2Datas) {
			if (exam2.getAnswer() == cur_word) {
				other_index = exam2.getOther();
				break;
			}
		}
		String other_pic_name = "word_k" + unit + "_" + classno + "_"
				+ other_index + ".png";

		if (right_index == 0) {
			addSprite(cur_pic_name, TAG_PIC1, xs[0], 596, true);
			addSprite(other_pic_name, TAG_PIC2, xs[1], 596, true);
		} else {
			addSprite(other_pic_name, TAG_PIC1, xs[0], 596, true);
			addSprite(cur_pic_name, TAG_PIC2, xs[1], 596, true);
		}

		// The frame is created only once, on the left slot. Later questions move it through
		// setItemFocus.
		if (getSpriteByTag(TAG_FRAME) == null) {
			cur_selindex = 0;
			addClipSprite("exam2_frame1.png", TAG_FRAME, xs[cur_selindex],
					596, true);
		}

		// The horn is added only once, and only if its animation finished loading.
		if (getSpriteByTag(TAG_LABA) == null) {
			if(laba_animEntity!=null){
				AnimationSprite animationSprite = new AnimationSprite(
						laba_animEntity, TAG_LABA, 30, 20, false, false, false);
				addSprite(animationSprite);
			}
		}

		if (audioMediaPlayer != null)
			play_que();

		// Focusing pic1 next moves the frame to the left slot and raises the count from 1 to 2
		// without replaying the prompt.
		cur_selindex = 0;
		cur_select_count = 1;

		resetMapData();
		current_map = main_ui_map;
		setItemFocus("pic1", true);
		// Keys are accepted only once the question is laid out. processEnter clears this flag on a
		// correct answer.
		keydown_enable = true;
	}

	private void play_que() {
		String mp3name = "qb_k" + unit + "_" + classno + "_" + cur_word
				+ ".mp3";
		audioMediaPlayer.playSound(mp3name);
	}

	private void play_wrong() {
		// Picks one of wrong1 to wrong3.
		int index = (int) (Math.random() * 10000) % 3 + 1;
		String mp3name = "wrong" + index + ".mp3";
		audioMediaPlayer.playSound(mp3name);
	}

	private void play_right() {
		// Picks one of good1 to good7.
		int index = (int) (Math.random() * 10000) % 7 + 1;
		String mp3name = "good" + index + ".mp3";
		audioMediaPlayer.playSound(mp3name);
	}

	@Override
	public void start() {
		super.start();

		status = STATUS_GAME_STARTED;
		startWhenBitmapsReady();
		setFocusableInTouchMode(true);
	}

	private void resetMapData() {
		main_ui_map.clear();
		map_key_tag.clear();
		map_key_tag.put("pic1", TAG_PIC1);
		map_key_tag.put("pic2", TAG_PIC2);

		ArrayList<Integer> temp = new ArrayList<Integer>();
		// Every direction from pic1 leads to pic2, and every direction from pic2 leads to pic1, so
		// any arrow key toggles between the two pictures.
		temp.add(TAG_PIC2);
		temp.add(TAG_PIC2);
		temp.add(TAG_PIC2);
		temp.add(TAG_PIC2);
		main_ui_map.put("pic1", temp);

		temp = new ArrayList<Integer>();
		temp.add(TAG_PIC1);
		temp.add(TAG_PIC1);
		temp.add(TAG_PIC1);
		temp.add(TAG_PIC1);
		main_ui_map.put("pic2", temp);

		temp = new ArrayList<Integer>();
		// Up is blocked from laba.
		temp.add(-1);
		temp.add(TAG_PIC1);
		temp.add(TAG_PIC1);
		temp.add(TAG_PIC1);
		main_ui_map.put("laba", temp);
	}

	@Override
	public void onViewCreated() {
		super.onViewCreated();
	}

	/**
	 * Leaving only clears focus_key. Entering a picture moves the frame onto it and sets
	 * cur_selindex, which processEnter compares with right_index.
	 */
	public void setItemFocus(String key, boolean enter) {
		if (enter) {
			focus_key = key;
		} else {
			focus_key = "";
		}

		if (key.equals("laba")) {
			Sprite curSprite = getSpriteByTag(map_key_tag.get(key));
			if (curSprite != null && enter) {
				((AnimationSprite) curSprite).replay();
			}
		} else if (key.equals("pic1")) {
			Sprite curSprite = getSpriteByTag(map_key_tag.get(key));
			if (curSprite != null && enter) {
				cur_selindex = 0;
				Sprite frame = getSpriteByTag(TAG_FRAME);
				if (frame != null) {
					frame.setX(curSprite.getX());
					frame.setY(curSprite.getY());
				}
			}
		} else if (key.equals("pic2")) {
			Sprite curSprite = getSpriteByTag(map_key_tag.get(key));
			if (curSprite != null && enter) {
				cur_selindex = 1;
				Sprite frame = getSpriteByTag(TAG_FRAME);
				if (frame != null) {
					frame.setX(curSprite.getX());
					frame.setY(curSprite.getY());
				}
			}

		}
		
		// Checked before the increment, on the enter call only, so the question replays once as
		// the count passes multiples of 5.
		if (enter && cur_select_count % 5 == 0) {
			Log.d(TAG, "c = "+cur_select_count);
			play_que();
			AnimationSprite laba = (AnimationSprite) getSpriteByTag(TAG_LABA);
			if (laba != null) {
				laba.replay();
			}
		}

		if(enter)
			cur_select_count++;

	}

	private void processDirectKeyDown(int keyCode) {
		Log.i(TAG, "direct:" + keyCode);
		// Up and any unlisted key use index 0.
		int key_index = 0;
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			key_index = 2;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			key_index = 3;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			key_index = 1;
		}

		if (focus_key == null) {
			return;
		}
		int value = current_map.get(focus_key).get(key_index);
		if (value == -1)
			return;
		// The old focus is left before the new one is entered, so focus_key ends on the target
		// key.
		if (current_map == main_ui_map) {
			setItemFocus(focus_key, false);
			setItemFocus(getMapIntegerKey(map_key_tag, value), true);
		}
	}

	/**
	 * On a correct answer, keys are disabled for 2500 ms before the next step. A wrong answer
	 * keeps keys enabled but rules out a point for this question.
	 */
	private void processEnter() {
		if (current_map == main_ui_map) {
			if (right_index == cur_selindex) {
				play_right();
				keydown_enable = false;
				postDelayed(new Runnable() {

					@Override
					public void run() {
						cur_word++;
						// A point is added only when no wrong Enter was made on this question.
						if (first_right) {
							((LessonActivity) getContext()).score++;
						}
						if (cur_word > word) {
							((LessonActivity) getContext()).finishExam();
						} else {
							setExam();
						}
					}
				}, 2500);
			} else {
				first_right = false;
				play_wrong();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if (!keydown_enable) {
			return true;
		}
		if (actionManager.isActionRunning()) {
			Log.i(TAG, "it is sprite action running");
			return true;
		}

		if (status == STATUS_GAME_STARTED) {
			long current_time = System.currentTimeMillis();
			// Presses within 200 ms of the last accepted press are dropped without updating the
			// timestamp. For example, a press at 1000 ms is accepted, a press at 1150 ms is
			// dropped and a press at 1250 ms is accepted.
			if (current_time - keydown_time <= 200) {
				return true;
			}
			keydown_time = current_time;
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				processEnter();
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				processDirectKeyDown(keyCode);
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				processDirectKeyDown(keyCode);
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
				processDirectKeyDown(keyCode);
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				processDirectKeyDown(keyCode);
				return true;
			}
		} else if (status == STATUS_GAME_OVER) {
			// After game over, Enter closes the host Activity.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				((Activity) context).finish();
			}
		}

		// Keys not handled above fall through to the superclass.
		return super.onKeyDown(keyCode, event);
	}

	private void startWhenBitmapsReady() {
	}

}
