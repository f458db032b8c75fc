/*
 * Shows an end-of-lesson report: a background, a title strip, the lesson's word pictures in a
 * grid, a score percentage, and stars that appear one after another with a sound. The constructor
 * derives a unit and class number from the lesson index, and those two numbers name the pictures.
 * loadExamRes loads the images on a background thread and builds the report only if sounds have
 * already loaded. Keys are ignored until the last star's animation ends; after that, Enter hands
 * control to the activity's back handling.
 */
package cn.lanbedor.highlights.lesson;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.action.ActionFinishCall;
import cn.lanbedor.highlights.base.action.ScaleTo;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.base.sprite.entity.AnimEntity;
import cn.lanbedor.highlights.bean.Voc;
import cn.lanbedor.highlights.constant.PackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportView extends SpriteView {
	long keydown_time;
	final int TAG_BG = 10;
	final int TAG_TITLE = 11;
	final int TAG_SCORE = 12;
	final int TAG_STAR1 = 21;
	final int TAG_WORD1 = 31;
	AnimEntity laba_animEntity;
	int lesson;
	int word;
	int unit;
	int classno;
	int score;
	int star_count;
	private ArrayList<Voc> vocDatas;
	private ArrayList<Voc> pageVocDatas = new ArrayList<Voc>();
	private Voc curVoc;
	/**
	 * Stays false while stars are animating. It becomes true after the last star, or straight away
	 * when star_count is below 1.
	 */
	boolean keydown_enable = false;

	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();
	Map<String, ArrayList<Integer>> current_map;
	String focus_key;
	ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();
	/**
	 * One-based number of the star being animated; its tag is TAG_STAR1 + cur_star - 1, so stars
	 * use tags 21, 22, 23 and so on.
	 */
	int cur_star;
	
	public void setVocDatas(ArrayList<Voc> vocDatas) {
		this.vocDatas = vocDatas;
	}

	public ReportView(Context context, int lesson, int word, int score, int star_count) {
		super(context);

		this.lesson = lesson;
		this.word = word;
		// Lessons are grouped 15 per unit. For example, lesson 17 gives unit (16/15)+1 = 2 and
		// classno (16%15)+1 = 2, and lesson 15 gives unit 1, classno 15.
		this.unit = (this.lesson - 1) / 15 + 1;
		this.classno = (this.lesson - 1) % 15 + 1;
		this.score = score;
		this.star_count = star_count;
	}

	public void loadExamRes() {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, Integer> singleImgs = new HashMap<String, Integer>();
				HashMap<String, String> iFilesmap = new HashMap<String, String>();
				String pic_name = "";

				singleImgs.put("reportbg.png", R.drawable.reportbg);
				// singleImgs is not cleared between calls, so each later call passes every image
				// added so far.
				ReportView.this.loadSingleImagesFromIds(singleImgs, true,false);

                singleImgs.put("star.png", R.drawable.star);
                ReportView.this.loadSingleImagesFromIds(singleImgs, true,false);

                singleImgs.put("volinebg.png", R.drawable.volinebg);
                ReportView.this.loadSingleImagesFromIds(singleImgs, true,false);

                for (int i = 0; i < word; ++i) {
					// With unit 2 and classno 2, the first picture is "qa_k2_2_1.png", read from
					// "k2/qa_k2_2_1.png" under PackData.pack_storage.
					pic_name = "qa_k" + unit + "_" + classno + "_" + (i + 1) + ".png";
					iFilesmap.put(pic_name,"k" + unit + "/" + pic_name);
				}

				ReportView.this.loadSingleImagesFromStorage(iFilesmap, PackData.pack_storage,false,false);

				Log.d(TAG, "load ui res end");

                // The report is built here only when sounds are already loaded; onSoundLoadFinish
                // does nothing beyond its super call.
                if(soundloaded)
					setReport();
			}
		}.start();
	}

	@Override
	public void onSoundLoadFinish() {
		super.onSoundLoadFinish();
	}

	private void setReport() {

		// The background is added once, while the title is removed and re-added, so a repeated
		// call does not stack titles.
		if (getSpriteByTag(TAG_BG) == null) {
			addSprite("reportbg.png", TAG_BG, 0, 0, false);
		}
		removeSpriteByTag(TAG_TITLE);
		addSprite("volinebg.png", TAG_TITLE, 778, 432, true);

		// Three pictures per row. x = 498 + 215*(i%3) and y = 50*(i/3) + 508, since 458/9 is
		// integer 50; for example, i = 4 gives (713, 558).
		for (int i = 0; i < word; ++i) {
			addSprite("qa_k" + unit + "_" + classno + "_" + (i + 1) + ".png", TAG_WORD1 + i, 498 + 215 * (i % 3),
					458 / 9 * (i / 3) + 508, false);
		}
		addTextSprite("" + this.score + " %", TAG_SCORE, 838, 216, true, 18, 100);

        // Starts the chain at the first star; with star_count of 0 or less, keys are enabled at
        // once.
        cur_star = 1;
		if(cur_star <= star_count) {
            keydown_enable = false;
			play_star();
		}else {
            keydown_enable = true;
        }
	}

	/**
	 * Each star plays the sound, starts at half scale and grows to full size. The finish listener
	 * then starts the next star or, after the last one, enables keys. With star_count 3, stars
	 * land at x 637, 779 and 921.
	 */
	private void play_star(){
		audioMediaPlayer.playSound("star.mp3");
		Sprite sprite = addSprite("star.png",TAG_STAR1 + cur_star - 1,637 + 142*(cur_star - 1),319,true);
		sprite.scale(0.5f);
		ScaleTo action = ScaleTo.actionWithDuration(sprite,300,1);
		actionManager.addAction(action);
        action.addPlayFinishListener(new ActionFinishCall() {
            @Override public void actionFinish() {
                super.actionFinish();
                if(cur_star >= star_count) {
                    keydown_enable = true;
                }else{
                    cur_star += 1;
                    play_star();
                }
            }
        });
	}

	@Override
	public void start() {
		super.start();

		// Setting the started status is what lets onKeyDown handle Enter and the arrow keys.
		status = STATUS_GAME_STARTED;

		startWhenBitmapsReady();

		this.setFocusableInTouchMode(true);
	}

	@Override
	public void onViewCreated() {
		super.onViewCreated();
	}

	private void startWhenBitmapsReady() {

	}

	private void processDirectKeyDown(int keyCode) {
		Log.i(TAG, "direct:" + keyCode);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		// Checks run in order: animation finished, no sprite action running, then the 200 ms
		// debounce. Any failing check consumes the key.
		if(!keydown_enable) return true;

		if(this.actionManager.isActionRunning()){
			Log.i(TAG,"it is sprite action running");
			return true;
		}

		if (this.status == STATUS_GAME_STARTED) {
			long now_time = System.currentTimeMillis();
			if ((now_time - keydown_time) <= 200) {
				return true;
			}
			keydown_time = now_time;
			// Enter goes through the activity's onBackPressed instead of finishing the activity
			// directly.
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                ((Activity)context).onBackPressed();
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

}
