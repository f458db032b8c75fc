/*
 * Runs one two-choice word question on a sprite canvas, steered by directional keys. loadExamRes
 * loads the images, the horn animation and the exam data on a worker thread. If sounds are already
 * loaded, it then calls setExam, which lays out the question picture and two word cards in random
 * order. onKeyDown throttles key presses and passes arrow keys to processDirectKeyDown and Enter
 * to processEnter; these share focus_key, cur_selindex and the navigation maps rebuilt by
 * resetMapData. A correct Enter hands control back to MixLessonActivity after a delay.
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
import cn.lanbedor.highlights.bean.Exam2;
import cn.lanbedor.highlights.bean.Voc;
import cn.lanbedor.highlights.constant.PackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MixExam2View extends SpriteView {

	/**
	 * Set to 1 by setExam and tested before each increment. The first focus on pic1 takes it to 2,
	 * so the fourth arrow move is the first to replay the question (count 5), then every fifth
	 * move after that.
	 */
	int cur_select_count;// 为5的倍数时 播放录音

	private ArrayList<Voc> vocDatas;

	int unit;
	int classno;
	int lesson;
	int word;

	/**
	 * 1-based number of the word being asked; it picks the qb_, pic_ and word_ images and is
	 * incremented only after a correct answer.
	 */
	int cur_word;

	public void setVocDatas(ArrayList<Voc> vocDatas) {
		this.vocDatas = vocDatas;
	}

	final int TAG_BG = 10;

	final int TAG_QUE = 21;
	final int TAG_PIC1 = 22;
	final int TAG_PIC2 = 23;
	final int TAG_FRAME = 24;
	final int TAG_QUE_PIC = 25;

	final int TAG_LABA = 101;

	final int TAG_QUE_TAG = 800;

	/**
	 * Slot under the frame: 0 for the left card at x 356, 1 for the right card at x 932.
	 */
	int cur_selindex = 0;
	int curexam;
	/**
	 * Slot, 0 or 1, that holds the correct word; processEnter compares it with cur_selindex.
	 */
	int right_index;

	AnimEntity laba_animEntity;

	private ArrayList<Voc> pageVocDatas = new ArrayList<Voc>();
	private Voc curVoc;
	/**
	 * Gates onKeyDown: true once setExam has finished, and false again after a correct answer, so
	 * no input is taken while the delayed finish is pending.
	 */
	boolean keydown_enable = false;

	String focus_key;
	/**
	 * Per focus key, the tags of the neighbours reached by each direction, with -1 meaning the key
	 * does not move focus.
	 */
	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();

	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();

	Map<String, ArrayList<Integer>> current_map;

	ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();

	long keydown_time = 0;
	
	ArrayList<Exam2> exam2Datas;
	/**
	 * Stays true until the first wrong Enter on this question; a point is given only if the
	 * correct answer comes while it is still true.
	 */
	boolean first_right;

	public MixExam2View(Context context, int lesson, int word, int cur_word,
			int curexam) {
		super(context);
		this.lesson = lesson;
		// Lessons are grouped 15 per unit: lesson 17 gives unit (16 / 15) + 1 = 2 and classno (16
		// % 15) + 1 = 2.
		unit = (lesson - 1) / 15 + 1;
		classno = ((lesson - 1) % 15) + 1;

		this.word = word;
		this.curexam = curexam;
		this.cur_word = cur_word;
	}

	public void loadExamRes(final SpriteLoadingCallback callback) {
		// Loading runs on a new thread, and setExam and the callback are also called from this
		// thread.
		new Thread() {
			public void run() {
				HashMap<String, Object> bitmapMap = new HashMap<String, Object>();

				HashMap<String, Integer> resids = new HashMap<String, Integer>();
				resids.put("bg4.png", R.drawable.bg4);
				loadSingleImagesFromIds(resids, true, false);


				resids.clear();

				HashMap<String, ClipEntity> map = null;
				// Registers three images for each word from 1 to word; with unit 2 and classno 2,
				// the first is pic_k2_2_1.png, read from k2/pic_k2_2_1.png under the pack storage
				// path.
				for (int i = 0; i < word; i++) {
					String bs_pic = "pic_k" + unit + "_" + classno + "_"
							+ (i + 1) + ".png";

					bitmapMap.put(bs_pic, "k" + unit + "/" + bs_pic);

					bs_pic = "qb_k" + unit + "_" + classno + "_" + (i + 1)
							+ ".png";
					bitmapMap.put(bs_pic, "k" + unit + "/" + bs_pic);

					bs_pic = "word_k" + unit + "_" + classno + "_" + (i + 1)
							+ ".png";
					bitmapMap.put(bs_pic, "k" + unit + "/" + bs_pic);
				}

				loadSingleImagesFromStorage(bitmapMap, PackData.pack_storage,
						false, false);
				TextureFrameJsonParser parser = new TextureFrameJsonParser(
						context);
				map = parser.parseClipFrame2("exam_ui.json");
				resids.clear();
				resids.put("exam_ui", R.drawable.exam_ui);
				loadClipSetImage(resids, map, "exam_ui");
				// The horn animation uses the frames in exam_ui.json whose names start with horn_,
				// drawn from the bitmap stored under exam_ui.
				laba_animEntity = new AnimEntity();
				ArrayList<AnimFrame> frames = parser.parseAnimLocalFrame(
						"exam_ui.json", "horn_");
				laba_animEntity.setAnimFrames(frames);
				laba_animEntity.setBitmap(bitmaps.get("exam_ui"));

				Log.d(TAG, "load ui res end");

				String core_json = "exam_k"+unit+"_"+classno+".json";

				String core_json_path = PackData.pack_storage+"/"+"k"+unit+"/"+core_json;
				
				exam2Datas = Global.parseExam2Data(core_json_path);
				
				// The question is laid out only when sounds have already finished loading and the
				// exam file parsed; otherwise neither setExam nor the callback runs here.
				if(soundloaded&&exam2Datas!=null){
					setExam();
					callback.onResLoadingEnd();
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
		
		// The background is added only once across questions.
		if (getSpriteByTag(TAG_BG) == null) {
			addSprite("bg4.png", TAG_BG, 0, 0, false);
		}

		// question txt
		addClipSprite("numbg.png", TAG_QUE_TAG, 970, 39, true);
		addClipSprite("banner_ex.png", TAG_QUE_TAG + 1, 1160, 39, true);
		addClipSprite("num" + curexam + ".png", TAG_QUE_TAG + 2, 940, 39, true);

		// The banner sprite is removed before being added again, so repeated calls do not stack
		// it.
		removeSpriteByTag(TAG_QUE);
		addSprite("qb_k" + unit + "_" + classno + "_" + cur_word + ".png",
				TAG_QUE, 139, 37, false);
		addSprite("pic_k" + unit + "_" + classno + "_" + cur_word + ".png",
				TAG_QUE_PIC, 640, 265, true);

		float[] x_index = new float[] { 356, 932 };

		// Math.random() * 10000 is truncated and taken mod 2, which gives 0 or 1.
		right_index = (int) ((Math.random() * 10000)) % 2;

		Log.d(TAG, "correct index:" + right_index);

		removeSpriteByTag(TAG_PIC1);
		removeSpriteByTag(TAG_PIC2);

		String word_pic = "word_k" + unit + "_" + classno + "_" + cur_word
				+ ".png";

		// This fallback distractor is the next word, wrapping to 1; for example, word 5 and cur_word 4
		// give 5, cur_word 5 gives 1. The first Exam2 whose answer equals cur_word overrides it.
		int error_index = cur_word % word + 1;

		for(Exam2 exam:exam2Datas){
			if(exam.getAnswer()==cur_word){
				error_index = exam.getOther();
				break;
			}
		}

		String word_pic2 = "word_k" + unit + "_" + classno + "_" + error_index
				+ ".png";

		// With right_index 0 the correct word goes on the left card, otherwise on the right.
		if (right_index == 0) {
			addSprite(word_pic, TAG_PIC1, x_index[0], 596, true);
			addSprite(word_pic2, TAG_PIC2, x_index[1], 596, true);
		} else {
			addSprite(word_pic2, TAG_PIC1, x_index[0], 596, true);
			addSprite(word_pic, TAG_PIC2, x_index[1], 596, true);
		}

		// The frame is created once at the left slot; after that, only setItemFocus moves it.
		if (getSpriteByTag(TAG_FRAME) == null) {
			cur_selindex = 0;
			addClipSprite("exam2_frame1.png", TAG_FRAME, x_index[cur_selindex],
					596, true);
		}

		if (getSpriteByTag(TAG_LABA) == null) {
			if (laba_animEntity != null) {
				AnimationSprite sprite_laba = new AnimationSprite(
						laba_animEntity, TAG_LABA, 30, 20, false, false, false);
				addSprite(sprite_laba);
			}
		}

		if (audioMediaPlayer != null) {
			play_que();
		}

		// Each question starts with the left card selected and the counter at 1; the setItemFocus
		// call below raises it to 2 without replaying the question.
		cur_selindex = 0;
		cur_select_count = 1;
		resetMapData();
		current_map = main_ui_map;
		setItemFocus("pic1", true);
		keydown_enable = true;
	}

	private void play_que() {
		Global.playQueSound(context, audioMediaPlayer, unit, classno, cur_word);
	}

	private void play_wrong() {
		// Picks one of three wrong-answer sounds, numbered 1 to 3.
		String soundname = "wrong" + ((int) ((Math.random() * 10000)) % 3 + 1)
				+ ".mp3";
		audioMediaPlayer.playSound(soundname);
	}

	private void play_right() {
		// Picks one of seven praise sounds, numbered 1 to 7.
		String soundname = "good" + ((int) ((Math.random() * 10000)) % 7 + 1)
				+ ".mp3";
		audioMediaPlayer.playSound(soundname);
	}

	@Override
	public void start() {
		super.start();

		status = STATUS_GAME_STARTED;

		startWhenBitmapsReady();

		this.setFocusableInTouchMode(true);

	}

	/**
	 * Rebuilt for every question. For either card, every direction leads to the other card, so any
	 * arrow toggles between the two.
	 */
	private void resetMapData() {
		main_ui_map.clear();
		map_key_tag.clear();

		map_key_tag.put("pic1", TAG_PIC1);
		map_key_tag.put("pic2", TAG_PIC2);

		// neighbours per direction: up, right, down, left
		ArrayList<Integer> map_list = null;

		map_list = new ArrayList<Integer>();
		map_list.add(TAG_PIC2);
		map_list.add(TAG_PIC2);
		map_list.add(TAG_PIC2);
		map_list.add(TAG_PIC2);
		main_ui_map.put("pic1", map_list);

		map_list = new ArrayList<Integer>();
		map_list.add(TAG_PIC1);
		map_list.add(TAG_PIC1);
		map_list.add(TAG_PIC1);
		map_list.add(TAG_PIC1);
		main_ui_map.put("pic2", map_list);

		map_list = new ArrayList<Integer>();
		map_list.add(-1);
		map_list.add(TAG_PIC1);
		map_list.add(TAG_PIC1);
		map_list.add(TAG_PIC1);
		main_ui_map.put("laba", map_list);
	}

	@Override
	public void onViewCreated() {
		super.onViewCreated();
	}

	private void startWhenBitmapsReady() {
	}

	/**
	 * On focus, moves the frame to the card sprite's position and records its slot in
	 * cur_selindex; when focus is false, it only clears focus_key.
	 */
	public void setItemFocus(String key, boolean focus) {

		if (focus) {
			focus_key = key;
		} else {
			focus_key = "";
		}

		if (key.equals("laba")) {
			int tag = map_key_tag.get(key);
			Sprite sprite = getSpriteByTag(tag);
			if (sprite != null) {
				if (focus)
					((AnimationSprite) sprite).replay();
			}

		} else if (key.equals("pic1")) {
			int tag = map_key_tag.get(key);
			Sprite sprite = getSpriteByTag(tag);
			if (sprite != null) {

				if (focus) {
					cur_selindex = 0;
					Sprite sprite_frame = getSpriteByTag(TAG_FRAME);
					if (sprite_frame != null) {
						sprite_frame.setX(sprite.getX());
						sprite_frame.setY(sprite.getY());
					}
				}
			}
		} else if (key.equals("pic2")) {
			int tag = map_key_tag.get(key);

			Sprite sprite = getSpriteByTag(tag);
			if (sprite != null) {

				if (focus) {
					cur_selindex = 1;
					Sprite sprite_frame = getSpriteByTag(TAG_FRAME);
					if (sprite_frame != null) {
						sprite_frame.setX(sprite.getX());
						sprite_frame.setY(sprite.getY());
					}
				}

			}

		}

		// Unfocus calls neither replay nor increment the count.
		if (focus && this.cur_select_count % 5 == 0) {
			Log.d(TAG, "c = " + this.cur_select_count);
			play_que();
			AnimationSprite sprite_laba = (AnimationSprite) getSpriteByTag(TAG_LABA);
			if (sprite_laba != null) {
				sprite_laba.replay();
			}
		}

		
		if (focus) {
			this.cur_select_count++;
		}
	}

	/**
	 * Maps the key to an index into the neighbour list: right gives 1, down 2, left 3, and any
	 * other key, including up, stays at 0.
	 */
	private void processDirectKeyDown(int keyCode) {
		Log.i(TAG, "direct:" + keyCode);
		int direct_type = 0;
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			direct_type = 2;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			direct_type = 3;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			direct_type = 1;
		}

		if (focus_key == null)
			return;

		// Example: with focus on pic1, Left gives index 3 and so TAG_PIC2.
		int next_tag = current_map.get(focus_key).get(direct_type);

		if (next_tag != -1) {
			// The new focus key is found from map_key_tag using next_tag; the old key is unfocused
			// before the new one is focused, and focusing moves the frame and advances the
			// counter.
			String next_key = this.getMapIntegerKey(map_key_tag, next_tag);

			if (current_map == main_ui_map) {
				setItemFocus(focus_key, false);
				setItemFocus(next_key, true);
			}
		}

	}

	private void processEnter() {
		if (current_map == main_ui_map) {
			// The slot under the frame must equal the slot that holds the correct word.
			if (this.right_index == cur_selindex) {
				play_right();
				keydown_enable = false;
				this.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						// cur_word is advanced and finishExam is then called whether or not a
						// point was given; the view's context is cast to MixLessonActivity, so the
						// view must be hosted there.
						cur_word++;
						
						if(first_right){
							((MixLessonActivity) getContext()).score++;
						}
												
						((MixLessonActivity) getContext()).finishExam();

					}
				}, 2500);
				
			} else {
				// A wrong choice leaves keys enabled, so the player can try again but loses the
				// point.
				first_right = false;
				play_wrong();
			}
			return;
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		super.onKeyDown(keyCode, event);

		if (!keydown_enable)
			return true;

		// Keys are swallowed while a sprite action is running.
		if (actionManager.isActionRunning()) {
			Log.i(TAG, "it is sprite action running");
			return true;
		}

		// STATUS_GAME_STARTED is set by start(). In STATUS_GAME_OVER, Enter closes the activity.
		if (status == STATUS_GAME_STARTED) {
			long tmp_time = System.currentTimeMillis();
			long click_gap = tmp_time - keydown_time;
			// ignore key presses closer than 200 ms
			if (click_gap <= 200)
				return true;
			// keydown_time records only presses that were acted on, so each gap is measured from
			// the last handled press.
			this.keydown_time = tmp_time;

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

		// Keys not handled above, in either status, go on to the parent handler.
		return super.onKeyDown(keyCode, event);
	}

}
