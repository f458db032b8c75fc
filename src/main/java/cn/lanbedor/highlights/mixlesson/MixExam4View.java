/*
 * Runs a remote-control spelling exercise in which one picture is shown, the word's letters are
 * laid out with some hidden, and the player fills each hidden letter by picking one of two letter
 * tiles. loadExamRes loads images, clip frames, the horn animation and the vocabulary on a worker
 * thread. setExam then builds the letter-visibility array and the fixed sprites and hands off to
 * setQue, which lays out the letters and draws the two options for the current blank. onKeyDown
 * either moves a frame between the two options through the focus map that resetMapData builds, or
 * checks the choice in processEnter. A correct pick reveals the letter and, after a delay, asks
 * for the next blank or plays the word and reports to MixLessonActivity; cur_word, cur_chip,
 * showCharts, right_index and first_right carry this state between calls.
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

public class MixExam4View extends SpriteView {
	/**
	 * Letter slots use TAG_QUE_CHAR plus the 0-based letter index, and the two options use
	 * TAG_OPT_CHAR and TAG_OPT_CHAR + 1, so these tags are reused and removed between questions.
	 */
	final int TAG_BG = 10;
	final int TAG_QUE = 21;
	final int TAG_QUE_CHAR = 101;
	final int TAG_OPT_CHAR = 201;
	final int TAG_FRAME = 500;
	final int TAG_LABA = 601;
	final int TAG_QUE_TAG = 800;

	private ArrayList<Voc> vocDatas;
	/**
	 * Visibility of each letter of the current word: index i is letter i+1, and 1 means shown
	 * while -1 means still hidden.
	 */
	private int[] showCharts;
	/**
	 * Index of the option under the frame, 0 or 1, which processEnter compares with right_index.
	 */
	int cur_selindex = 0;
	/**
	 * Counts focus gains for the current word; it starts at 1 so that every tenth gain replays the
	 * question sound.
	 */
	int cur_select_count = 1;
	String focus_key;
	int lesson, curexam;
	private ArrayList<Voc> examVocDatas = new ArrayList<Voc>();
	boolean keydown_enable = false;
	int classno, unit, word;

	int[][] pts = { { 262, 269 }, { 691, 269 }, { 262, 511 }, { 691, 511 } };
	ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();
	int cur_chip, cur_word;
	/**
	 * Focus graph used for D-pad moves; it is only ever set to main_ui_map here.
	 */
	Map<String, ArrayList<Integer>> current_map;
	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();// 焦点名称到精灵tag的映射
	Integer[] opto;
	AnimEntity laba_animEntity;// 播放声音提示用

	/**
	 * Time of the last accepted key press, used to drop presses that come within 200 ms.
	 */
	long keydown_time = 0;

	public void setVocDatas(ArrayList<Voc> vocDatas) {
		this.vocDatas = vocDatas;
	}

	/**
	 * cur_word is a 1-based index into examVocDatas; lesson is split into units of 15 classes, so
	 * lesson 17 gives unit (16 / 15) + 1 = 2 and classno (16 % 15) + 1 = 2, while lesson 15 gives
	 * unit 1 and classno 15.
	 */
	public MixExam4View(Context context, int lesson,int word, int cur_word, int curexam) {
		super(context);
		this.lesson = lesson;
		this.word = word;
		this.curexam = curexam;
		this.unit = (lesson - 1) / 15 + 1;
		this.classno = (((lesson - 1) % 15) + 1);
		this.cur_word = cur_word;
	}

	/**
	 * Does all loading off the UI thread; setExam and the callback run only if soundloaded is
	 * already true when loading ends.
	 */
	public void loadExamRes(final SpriteView.SpriteLoadingCallback callback) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> strmap = new HashMap<String, String>();
				HashMap<String, Integer> imgmap2 = new HashMap<String, Integer>();
				imgmap2.put("bg4.png", R.drawable.bg4);
				loadSingleImagesFromIds(imgmap2, true, false);
				imgmap2.clear();

				// Loads pictures 1 to word from the "k<unit>/" folder; setExam picks one by the
				// voc's order, so that order must fall in this range.
				for(int i=0;i<word;i++){
					strmap.put("pic_k"+unit+"_"+classno+"_"+(i+1)+".png", "k"+unit+"/"+"pic_k"+unit+"_"+classno+"_"+(i+1)+".png");
				}

				loadSingleImagesFromStorage(strmap, PackData.pack_storage, false,
						false);

				TextureFrameJsonParser parser = new TextureFrameJsonParser(context);
				HashMap<String, ClipEntity> clipSets = parser.parseClipFrame2("exam_ui.json");

				imgmap2.clear();
				imgmap2.put("exam_ui", R.drawable.exam_ui);
				loadClipSetImage(imgmap2, clipSets, "exam_ui");

				vocDatas = Global.parseVocData(context, "voc.json");
				// Keeps only the vocabulary of this unit and class, in file order, which is what
				// cur_word indexes.
				for (Voc voc : vocDatas) {
					if (voc.getUnit() == unit && voc.getClassNo() == classno) {
						examVocDatas.add(voc);
					}
				}
				laba_animEntity = new AnimEntity();
				ArrayList<AnimFrame> frames = parser.parseAnimLocalFrame(
						"exam_ui.json", "horn_");
				laba_animEntity.setAnimFrames(frames);
				laba_animEntity.setBitmap(bitmaps.get("exam_ui"));

				Log.d(TAG, "load ui res end");
				if (soundloaded) {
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

	/**
	 * 下一个未显示字母的位置（从1开始），全部已显示时返回长度+1
	 */
	private int getNestChip() {
		int size = showCharts.length+1;
		int i;
		// Returns the 1-based position of the first letter not marked 1; for {1, -1, 1, -1} it
		// returns 2, and when all are shown it returns length + 1, which processEnter treats as
		// word complete.
		for (i = 0; i < showCharts.length; i++) {
			if (showCharts[i] != 1) {
				return i+1;
			}
		}
		return size;
	}

	private void setExam() {
		first_right = true;
		Voc cur_voc = examVocDatas.get(cur_word - 1);
		showCharts = new int[cur_voc.getWord().length()];

		// getShowChat holds 1-based positions, so a position of 2 marks showCharts[1] as shown.
		for (int i = 0; i < cur_voc.getWord().length(); i++) {
			showCharts[i] = -1;
			for (int chart: cur_voc.getShowChat()) {
				if (i+1 == chart) {
					showCharts[i] = 1;
					break;
				}
			}
		}

		// The background is added once and kept across words, while the picture is removed and
		// added again for each word.
		if (getSpriteByTag(TAG_BG) == null) {
			addSprite("bg4.png", TAG_BG, 0, 0, false);
		}
		addClipSprite("numbg.png", TAG_QUE_TAG, 970, 39, true);
		addClipSprite("banner_ex.png", TAG_QUE_TAG + 1, 1160, 39, true);
		addClipSprite("num"+curexam+".png", TAG_QUE_TAG + 2, 940, 39, true);
		removeSpriteByTag(TAG_QUE);
		addSprite("pic_k" + unit + "_" + classno + "_"
				+ cur_voc.getOrder() +".png", TAG_QUE, 313, 350, true);

		if (getSpriteByTag(TAG_LABA) == null) {
			if (laba_animEntity != null) {
				addSprite(new AnimationSprite(laba_animEntity, TAG_LABA, 30,
						20, false, false, false));
			}
		}

		// Plays the word's sound at the start of each word when a player exists.
		if(audioMediaPlayer!=null) play_que();

		cur_selindex = 0;
		cur_select_count = 1;
		// The first hidden letter becomes the blank the options are asked for.
		cur_chip = getNestChip();

		current_map = main_ui_map;
		setQue();
	}

	private void setAns() {
		// Marks the current blank as shown and swaps only its slot sprite to the letter image,
		// leaving the other slots as they are.
		showCharts[cur_chip-1] = 1;
		Voc cur_voc = examVocDatas.get(cur_word - 1);
		for (int i = 0; i < cur_voc.getWord().length(); i++) {
			String chart = String.valueOf(cur_voc.getWord().charAt(i));
			int chart_tag = TAG_QUE_CHAR + i;
			if (i + 1 == cur_chip) {
				Sprite s = getSpriteByTag(chart_tag);
				if (s != null) {
					replaceClipSprite(chart + "_1.png", s);
				}
			}
		}
	}

	private void setQue() {
		Voc cur_voc = examVocDatas.get(cur_word - 1);

		// Clears the previous word's letter slots by that word's length, since a new word may be
		// shorter and would leave old slots behind.
		if(cur_word > 1){
			Voc last_voc = examVocDatas.get(cur_word - 2);
			if(last_voc != null){
				for (int i = 0; i < last_voc.getWord().length(); i++) {
					int chart_tag = TAG_QUE_CHAR + i;
					removeSpriteByTag(chart_tag);
				}
			}
		}

		float start_x = 922, x = 117;
		// Letters are 117 px apart and centred on x 922; length 4 gives 468 px, so the start is
		// 922 - 234 = 688. A word wider than 720 px is right-aligned instead, so length 7 starts
		// at 1280 - 819 = 461.
		if (cur_voc.getWord().length() * x > 720) {
			start_x = 1280 - cur_voc.getWord().length() * x;
		} else {
			start_x -= cur_voc.getWord().length() * x / 2;
		}

		for (int i = 0; i < cur_voc.getWord().length(); i++) {
			String chart = String.valueOf(cur_voc.getWord().charAt(i));
			int chart_tag = TAG_QUE_CHAR + i;
			// Shown letters use their "_1" image, the current blank uses zq1 and the other blanks
			// use zq2.
			if (showCharts[i] == 1) {
				addClipSprite(chart + "_1.png", chart_tag, start_x + i * x,
						192, false);
			} else {
				if(i+1==cur_chip){
					addClipSprite("zq1.png", chart_tag, start_x + i * x,
							192, false);
				}else {
					addClipSprite("zq2.png", chart_tag, start_x + i * x,
							192, false);
				}
			}
		}
		
		// Randomly puts the correct letter on option 0 or 1.
		right_index = (int) (Math.random() * 10000) % 2;
		String right_chart = String
				.valueOf(cur_voc.getWord().charAt(cur_chip-1));
		Log.d(TAG, "correct index:" + right_index);
		removeSpriteByTag(TAG_OPT_CHAR);
		removeSpriteByTag(TAG_OPT_CHAR+1);
		for (int i = 0; i < 2; i++) {
			String chart = "";
			if (i != right_index) {
				char rc = right_chart.toCharArray()[0];
				// The wrong option is a random letter from a to z, drawn again while it equals the
				// right letter.
				int rand = (int) (Math.random() * 10000) % 26;
				while (('a' + rand) == rc)
					rand = (int) (Math.random() * 10000) % 26;
				Log.d(TAG, "other index:" + ('a' + rand) + "," + (char) ('a' + rand));
				chart = String.valueOf((char) ('a' + rand));
				chart+="_2.png";
			}else{
				chart = right_chart+"_2.png";
			}
			addClipSprite(chart, TAG_OPT_CHAR + i,
					785 + i * 285, 500, true);
		}

		// The frame is created on the first option only once and is otherwise made visible again
		// after processEnter hid it.
		if(getSpriteByTag(TAG_FRAME) == null){
			cur_selindex = 0;
			addClipSprite("exam4_frame1.png", TAG_FRAME, 785, 500, true);
		}else{
			getSpriteByTag(TAG_FRAME).setVisible(true);
		}
		// Focus is rebuilt on pic1 for each blank, which moves the frame back to the first option.
		resetMapData();
		setItemFocus("pic1", true);
		keydown_enable = true;
	}

	private void play_que() {
		Voc cur_voc = examVocDatas.get(cur_word - 1);
		Global.playWordSound(this.context, audioMediaPlayer, unit, classno,
				cur_voc.getOrder());
	}

	private void play_wrong() {
		// Picks one of wrong1 to wrong3 at random; play_right picks from good1 to good7 the same
		// way.
		String sound = "wrong" + ((int) (Math.random() * 10000) % 3 + 1)
				+ ".mp3";
		audioMediaPlayer.playSound(sound);
	}

	private void play_right() {
		String sound = "good" + ((int) (Math.random() * 10000) % 7 + 1)
				+ ".mp3";
		audioMediaPlayer.playSound(sound);
	}

	private void play_answer() {
		Voc cur_voc = examVocDatas.get(cur_word - 1);
		Global.playWordSound(this.context, audioMediaPlayer, unit, classno,
				cur_voc.getOrder());
	}

	@Override
	public void start() {
		super.start();
		status = STATUS_GAME_STARTED;
		startWhenBitmapsReady();
		setFocusableInTouchMode(true);
	}

	private void startWhenBitmapsReady() {
	}

	@Override
	public void onViewCreated() {
		super.onViewCreated();
	}

	/**
	 * Each key's list holds the tag reached by up, right, down and left, so any direction on one
	 * option moves to the other.
	 */
	private void resetMapData() {
		main_ui_map.clear();
		map_key_tag.clear();

		map_key_tag.put("pic1", TAG_OPT_CHAR);
		map_key_tag.put("pic2", TAG_OPT_CHAR + 1);

		ArrayList<Integer> pic1_list = new ArrayList<Integer>();
		pic1_list.add(TAG_OPT_CHAR + 1);
		pic1_list.add(TAG_OPT_CHAR + 1);
		pic1_list.add(TAG_OPT_CHAR + 1);
		pic1_list.add(TAG_OPT_CHAR + 1);
		main_ui_map.put("pic1", pic1_list);

		ArrayList<Integer> pic2_list = new ArrayList<Integer>();
		pic2_list.add(TAG_OPT_CHAR);
		pic2_list.add(TAG_OPT_CHAR);
		pic2_list.add(TAG_OPT_CHAR);
		pic2_list.add(TAG_OPT_CHAR);
		main_ui_map.put("pic2", pic2_list);


	}

	/**
	 * For pic1 or pic2, gaining focus sets cur_selindex to 0 or 1 and moves the frame onto that
	 * option's sprite.
	 */
	public void setItemFocus(String key, boolean isfocus) {
		if (isfocus) {
			focus_key = key;
		} else {
			focus_key = "";
		}
		
		if(key.equals("pic1")){
			Sprite s = getSpriteByTag(map_key_tag.get(key));
			if (s != null) {
				if (isfocus) {
					cur_selindex = 0;
					Sprite frame_s = getSpriteByTag(TAG_FRAME);
					if (frame_s != null) {
						frame_s.setX(s.getX());
						frame_s.setY(s.getY());
					}
				}
			}
		}else if(key.equals("pic2")){
			Sprite s = getSpriteByTag(map_key_tag.get(key));
			if (s != null) {
				if (isfocus) {
					cur_selindex = 1;
					Sprite frame_s = getSpriteByTag(TAG_FRAME);
					if (frame_s != null) {
						frame_s.setX(s.getX());
						frame_s.setY(s.getY());
					}
				}
			}
		}
			
		// On every tenth focus gain, the question sound plays again and the horn animation
		// replays.
		if(isfocus && cur_select_count%10 == 0){
			Log.d(TAG, "c = " + cur_select_count);
			play_que();
			AnimationSprite anim = (AnimationSprite) getSpriteByTag(TAG_LABA);
			if (anim != null) {
				anim.replay();
			}
		}
		
		if(isfocus){
			cur_select_count++;
		}

	}

	private void processDirectKeyDown(int direct) {
		Log.i(TAG, "direct:" + direct);
		int key = 0;
		// D-pad up, down, left and right map to neighbour-list indexes 0, 2, 3 and 1.
		if (direct == KeyEvent.KEYCODE_DPAD_UP) {
			key = 0;
		}
		if (direct == KeyEvent.KEYCODE_DPAD_DOWN) {
			key = 2;
		}
		if (direct == KeyEvent.KEYCODE_DPAD_LEFT) {
			key = 3;
		}
		if (direct == KeyEvent.KEYCODE_DPAD_RIGHT) {
			key = 1;
		}

		// focus_key stays null until setQue first sets focus, so directions are ignored until
		// then.
		if (focus_key == null) {
			return;
		}
		ArrayList<Integer> keys = current_map.get(focus_key);
		Integer new_index = keys.get(key);
		// A neighbour tag of -1 means no move in that direction.
		if (new_index == -1)
			return;
		if (current_map == main_ui_map) {
			setItemFocus(focus_key, false);
			// Drops the old focus first, then focuses the key that getMapIntegerKey returns for
			// the neighbour tag.
			setItemFocus(getMapIntegerKey(map_key_tag, new_index), true);
		}
	}

	int right_index;
	boolean first_right;
	/**
	 * first_right is reset only in setExam, so one wrong pick on any blank of the word loses that
	 * word's point.
	 */
	private void processEnter() {
		if (current_map == main_ui_map) {
			if (cur_selindex == right_index) {
				getSpriteByTag(TAG_FRAME).setVisible(false);
				play_right();
				keydown_enable = false;
				setAns();
				// Keys stay disabled during the 2500 ms pause, and setQue turns them back on for
				// the next blank.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						cur_chip = getNestChip();
						Voc cur_voc = examVocDatas.get(cur_word - 1);
						// When every letter is shown, the full word is played and after 3000 ms
						// cur_word advances and the activity scores and closes this exam.
						if (cur_chip > cur_voc.getWord().length()) {
							play_answer();
							postDelayed(new Runnable() {
								@Override
								public void run() {
									cur_word+=1;
									if(first_right){
										((MixLessonActivity)getContext()).score++;
									}
									((MixLessonActivity)getContext()).finishExam();
								}
							},3000);

						} else {
							setQue();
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

		// Keys are ignored until setQue has drawn a question and while a correct answer is being
		// shown.
		if (!keydown_enable) {
			return true;
		}

		if (actionManager.isActionRunning()) {
			Log.i(TAG, "it is sprite action running");
			return true;
		}
		
		if (status == STATUS_GAME_STARTED) {
			long cur = System.currentTimeMillis();
			// Presses within 200 ms of the last accepted one are consumed without effect.
			if (cur - keydown_time <= 200) {
				return true;
			}
			keydown_time = cur;

			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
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
			// In STATUS_GAME_OVER, a confirm key closes the hosting activity.
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				((Activity) this.context).finish();
			}

		}
		// Keys not handled above go to the superclass.
		return super.onKeyDown(keyCode, event);
	}

}
