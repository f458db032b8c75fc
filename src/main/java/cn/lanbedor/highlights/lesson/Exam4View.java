/*
 * A letter-filling exam for one lesson: for each word it shows a picture and a row of letter
 * slots, some already revealed, plus two letter options. The player moves a frame between the
 * options with the D-pad and confirms with Enter. loadExamRes loads images, vocabulary and the
 * horn animation on a background thread, then calls setExam if sound has already loaded. setExam
 * prepares a word and calls setQue, which prepares one blank. processEnter checks the pick, fills
 * the blank and, after delays, moves to the next blank, the next word or finishExam.
 * keydown_enable blocks input until the options exist and again during those delays.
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
import cn.lanbedor.highlights.bean.Voc;
import cn.lanbedor.highlights.constant.PackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Exam4View extends SpriteView{
	/**
	 * Sprites are found and removed by tag: letter slots use TAG_QUE_CHAR plus the letter index,
	 * and the two options use TAG_OPT_CHAR and TAG_OPT_CHAR+1.
	 */
	final int TAG_BG = 10;
	final int TAG_QUE = 21;
	final int TAG_QUE_CHAR = 101;
	final int TAG_OPT_CHAR = 201;
	final int TAG_FRAME = 500;
	final int TAG_LABA = 601;
	private ArrayList<Voc> vocDatas;
	int cur_selindex = 0;
	/**
	 * Counts focus calls: setItemFocus replays the question audio when this reaches a multiple of
	 * 10, then increments it, so the replay comes on every tenth focus since setExam reset it to
	 * 1.
	 */
	int cur_select_count = 1;
	private ArrayList<Voc> examVocDatas = new ArrayList<Voc>();
	String focus_key;
	/**
	 * Stays false until setQue has built the options, and is cleared on a correct answer so keys
	 * are ignored during the delayed transition.
	 */
	boolean keydown_enable = false;
	/*main map*/
	Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
	/*current map*/
	Map<String, ArrayList<Integer>> current_map;
	/*key-tag map*/
	Map<String, Integer> map_key_tag = new HashMap<String, Integer>();
	public void setVocDatas(ArrayList<Voc> vocDatas) {
		this.vocDatas = vocDatas;
	}
	int[][] pts = { {262,269}, {691,269}, {262,511}, {691,511} };
	int lesson;
	int word;
	int unit;
	int classno;
	public Exam4View(Context context, int lesson, int word) {
		super(context);
		this.lesson = lesson;
		this.word = word;
		// Lessons come in blocks of 15: lesson 17 gives unit 16/15+1=2 and classno 16%15+1=2,
		// while lesson 15 gives unit 1 and classno 15.
		unit = (lesson-1)/15+1;
		classno = (lesson-1)%15+1;
		// A 1-based index into examVocDatas; word is the last valid value.
		cur_word = 1;
	}
	//动画资源元素
	AnimEntity laba_animEntity;
	ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();
	
	int cur_word;
	int cur_chip;
	Integer[] opto;
	/**
	 * Cleared by any wrong pick within the current word; the score only grows when it is still
	 * true as the word completes.
	 */
	boolean first_right;//第一次就答对
	/**
	 * One entry per letter: 1 means shown, -1 means still blank.
	 */
	private int[] showCharts;//已显示的字母
	/**
	 * Returns the 1-based position of the first blank, or length+1 when all letters are shown,
	 * which processEnter uses to detect a finished word. For example, [1,-1,1] gives 2 and [1,1,1]
	 * gives 4.
	 */
	private int getNestChip(){
		int nx = showCharts.length+1;
		for(int i=0; i<showCharts.length; i++){
			if(showCharts[i]!=1){
				nx = i+1;
				break;
			}
		}
		return nx;
	}
	long keydown_time = 0;
	public void loadExamRes(){
		new Thread(){
			public void run() {
				HashMap<String, String> files = new HashMap<String, String>();
				String bg_k = "bg_k"+unit+"_"+classno+".png";
				files.put(bg_k, "k"+unit+"/"+bg_k);
				// Pictures are loaded for numbers 1..word, and setExam names the picture by
				// voc.getOrder(), so only orders in that range have an image here.
				for(int i=0; i<word; i++){
					String pic = "pic_k"+unit+"_"+classno+"_"+(i+1)+".png";
					files.put(pic, "k"+unit+"/"+pic);
				}
				loadSingleImagesFromStorage(files, PackData.pack_storage, false, false);
				TextureFrameJsonParser parser = new TextureFrameJsonParser(context);
				String config = "exam_ui.json";
				HashMap<String, Integer> drawables = new HashMap<String, Integer>();
				HashMap<String, ClipEntity> mapClip = parser.parseClipFrame2(config);
				drawables.clear();
				drawables.put("exam_ui", R.drawable.exam_ui);
				loadClipSetImage(drawables, mapClip, "exam_ui");//加载字母
				vocDatas = Global.parseVocData(context, "voc.json");
				// The file order is kept, and setExam indexes this list by cur_word-1, so it needs
				// at least word entries.
				for(Voc voc : vocDatas){
					if(voc.getUnit()==unit&&voc.getClassNo()==classno) examVocDatas.add(voc);
				}
				laba_animEntity = new AnimEntity();
				ArrayList<AnimFrame> animFrames_laba = parser.parseAnimLocalFrame(config, "horn_");
				laba_animEntity.setAnimFrames(animFrames_laba);
				// The horn frames are clips of the exam_ui bitmap, so this must come after
				// loadClipSetImage above.
				laba_animEntity.setBitmap(bitmaps.get("exam_ui"));
				Log.d(TAG, "load ui res end");
				if(soundloaded){
					setExam();
				}
			};
		}.start();
	}
	public void onSoundLoadFinish() {
		super.onSoundLoadFinish();
	}
	//正确选项的下标
	int right_index;
	/**
	 * getShowChat holds 1-based positions of the pre-revealed letters. For "cat" with {1,3},
	 * showCharts becomes [1,-1,1] and cur_chip becomes 2. setQue then reads charAt(cur_chip-1), so
	 * each word needs at least one hidden letter.
	 */
	private void setExam(){
		first_right = true;
		Voc voc = examVocDatas.get(cur_word-1);
		showCharts = new int[voc.getWord().length()];
		/*init show chat*/
		for(int k=0; k<voc.getWord().length(); k++){
			showCharts[k] = -1;
			for(int d=0; d<voc.getShowChat().length; d++){
				if(k+1==voc.getShowChat()[d]){
					showCharts[k] = 1;break;
				}
			}
		}
		String bg_k = "bg_k"+unit+"_"+classno+".png";
		//背景
		if(getSpriteByTag(TAG_BG)==null)addSprite(bg_k, TAG_BG, 0, 0, false);
		//角色
		removeSpriteByTag(TAG_QUE);
		String actor = "pic_k"+unit+"_"+classno+"_"+voc.getOrder()+".png";
		addSprite(actor, TAG_QUE, 313, 350, true);
		if(getSpriteByTag(TAG_LABA)==null)
			if(laba_animEntity!=null){
				AnimationSprite as = new AnimationSprite(laba_animEntity, TAG_LABA, 30, 20, false, false, false);
				addSprite(as);
		}
		//播放题目语音
		if(audioMediaPlayer!=null){
			play_que();
		}
		cur_selindex = 0;
		cur_select_count = 1;
		cur_chip = getNestChip();
		//控制焦点元素
		current_map = main_ui_map;
		setQue();
	}	
	private void setAns(){
		// Marks the current blank as shown and swaps that slot's sprite for the letter image; the
		// loop only matches index cur_chip-1.
		showCharts[cur_chip-1] = 1;
		Voc voc = examVocDatas.get(cur_word-1);
		for(int k=0; k<voc.getWord().length(); k++){
			String ch = String.valueOf(voc.getWord().charAt(k));
			if(k+1==cur_chip){
				Sprite sp = getSpriteByTag(TAG_QUE_CHAR+k);
				if(sp!=null) replaceClipSprite(ch+"_1.png", sp);
			}
		}
	}
	private void setQue(){
		Voc voc = examVocDatas.get(cur_word-1);
		// Letter sprites use tags TAG_QUE_CHAR+i, so the previous word's length decides how many
		// to remove. Word length must stay at most 100 or the tags would reach TAG_OPT_CHAR.
		if(cur_word>1){//previous word
			Voc voc2 = examVocDatas.get(cur_word-2);
			if(voc2!=null){
				for(int i=0; i<voc2.getWord().length(); i++) {
					removeSpriteByTag(TAG_QUE_CHAR+i);
				}
			}
		}
		// Each slot is 117 px wide on a 1280 px layout. Rows up to 720 px (6 letters) are centred
		// on x=922: 4 letters give ew=468 and fx=688. Longer rows end at 1280: 7 letters give
		// ew=819 and fx=461.
		int sw = 1280;
		int ew = voc.getWord().length()*117;
		float fx = sw-ew;
		if(ew<=720){
			fx = 922-(ew*0.5f);
		}
		for(int i=0; i<voc.getWord().length(); i++) {
			String ch = String.valueOf(voc.getWord().charAt(i));
			// Shown letters use the "_1" image, the blank being asked uses "zq1.png", and the
			// other blanks use "zq2.png".
			if(showCharts[i]==1){
				addClipSprite(ch+"_1.png", TAG_QUE_CHAR+i, fx+i*117, 192, false);
			}else{
				if(i+1==cur_chip){
					addClipSprite("zq1.png", TAG_QUE_CHAR+i, fx+i*117, 192, false);
				}else{
					addClipSprite("zq2.png", TAG_QUE_CHAR+i, fx+i*117, 192, false);
				}
			}
		}
		//设置答案
		right_index =  (int)(Math.random()*10000)%2;
		String ans_char = String.valueOf(voc.getWord().charAt(cur_chip-1));
		Log.d(TAG, "correct index:"+right_index);
		removeSpriteByTag(TAG_OPT_CHAR);
		removeSpriteByTag(TAG_OPT_CHAR+1);
		for(int i=0; i<2; i++){
			int x = 785;
			String opt_char;
			if(i!=right_index){
				// The distractor is a random code from 97 to 122, redrawn until it differs from
				// the first char of the answer.
				int start = (int)(Math.random()*10000)%26;
				char ii = ans_char.toCharArray()[0];
				start += 97;
				while(start==ii){
					start = (int)(Math.random()*10000)%26;
					start += 97;
				}
				char sac = (char)(start);
				Log.d(TAG, "other index:"+start+","+sac);
				opt_char = String.valueOf(sac)+"_2.png";
			}else{
				opt_char = ans_char+"_2.png";
			}
			addClipSprite(opt_char, TAG_OPT_CHAR+i, x+i*285, 500, true);
		}
		// The frame is created at the first option the first time; afterwards it is only reshown,
		// since a correct answer hides it.
		if(getSpriteByTag(TAG_FRAME)==null){
			cur_selindex = 0;
			addClipSprite("exam4_frame1.png", TAG_FRAME, 785, 500, true);
		}else{
			getSpriteByTag(TAG_FRAME).setVisible(true);
		}
		// Focus returns to pic1 for every question, so cur_selindex and the frame position agree
		// from the start.
		resetMapData();
		setItemFocus("pic1", true);
		keydown_enable = true;
	}
	private void play_que(){
		Voc voc = examVocDatas.get(cur_word-1);
		String qa = "qa_k"+unit+"_"+classno+"_"+voc.getOrder()+".mp3";
		audioMediaPlayer.playSound(qa);
	}
	private void play_wrong(){
		// Picks one of wrong1..wrong3; play_right picks one of good1..good7.
		int jj = (int)(Math.random()*10000)%3+1;
		String qa = "wrong"+jj+".mp3";
		audioMediaPlayer.playSound(qa);
	}
	private void play_right(){
		int jj = (int)(Math.random()*10000)%7+1;
		String qa = "good"+jj+".mp3";
		audioMediaPlayer.playSound(qa);
	}
	private void play_answer(){
		Voc voc = examVocDatas.get(cur_word-1);
		String qa = "qa_k"+unit+"_"+classno+"_"+voc.getOrder()+".mp3";
		audioMediaPlayer.playSound(qa);
	}
	public void start(){
		super.start();
		// onKeyDown only navigates and answers while status is STATUS_GAME_STARTED.
		status = STATUS_GAME_STARTED;
		startWhenBitmapsReady();
		setFocusableInTouchMode(true);
	}
	private void startWhenBitmapsReady() {}
	private void resetMapData() {
		main_ui_map.clear();
		map_key_tag.clear();
		// Every one of the four direction entries of each option points to the other option, so
		// any arrow toggles between pic1 and pic2 and no entry is -1.
		map_key_tag.put("pic1", TAG_OPT_CHAR);map_key_tag.put("pic2", TAG_OPT_CHAR+1);
		ArrayList<Integer> key1 = new ArrayList<Integer>(); key1.add(TAG_OPT_CHAR+1);key1.add(TAG_OPT_CHAR+1);key1.add(TAG_OPT_CHAR+1);key1.add(TAG_OPT_CHAR+1);
		main_ui_map.put("pic1", key1);
		ArrayList<Integer> key2 = new ArrayList<Integer>(); key2.add(TAG_OPT_CHAR);key2.add(TAG_OPT_CHAR);key2.add(TAG_OPT_CHAR);key2.add(TAG_OPT_CHAR);
		main_ui_map.put("pic2", key2);
	}
	@Override
	public void onViewCreated() {
		super.onViewCreated();
	}
	/**
	 * Moves the frame onto the option sprite and sets cur_selindex, which processEnter compares
	 * with right_index.
	 */
	public void setItemFocus(String key, boolean focus){
		if(focus) this.focus_key = key;
		else this.focus_key = "";
		if(key.equals("pic1")){//pic1
			Sprite sp = getSpriteByTag(map_key_tag.get(key));
			if(sp!=null){
				if(focus){
					this.cur_selindex = 0;
					Sprite fr = getSpriteByTag(TAG_FRAME);
					if(fr!=null){
						fr.setX(sp.getX());
						fr.setY(sp.getY());
					}
				}
			}
		}else if(key.equals("pic2")){//pic2
			Sprite sp = getSpriteByTag(map_key_tag.get(key));
			if(sp!=null){
				if(focus){
					this.cur_selindex = 1;
					Sprite fr = getSpriteByTag(TAG_FRAME);
					if(fr!=null){
						fr.setX(sp.getX());
						fr.setY(sp.getY());
					}
				}
			}
		}
		if(focus && cur_select_count%10==0){
			Log.d(TAG, "c = "+cur_select_count);
			play_que();
			AnimationSprite laba = (AnimationSprite)getSpriteByTag(TAG_LABA);
			if(laba!=null){
				laba.replay();
			}
		}
		if(focus) cur_select_count++;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// While input is blocked or a sprite action runs, the key is reported as consumed and
		// nothing else happens.
		if(!keydown_enable) return true;
		if(actionManager.isActionRunning()){
			Log.i(TAG, "it is sprite action running");
			return true;
		}
		if(status==STATUS_GAME_STARTED){
			long now = System.currentTimeMillis();
			// A press less than 200 ms after the last accepted one is dropped.
			if(now-keydown_time>200){
				keydown_time = now;
			}else{
				return true;
			}
			if(keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_DPAD_CENTER){
				processEnter();
				return true;
			}
			if(keyCode==KeyEvent.KEYCODE_DPAD_UP){//top
				processDirectKeyDown(keyCode);
				return true;
			}else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){//bottom
				processDirectKeyDown(keyCode);
				return true;
			}else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){//left
				processDirectKeyDown(keyCode);
				return true;
			}else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){//right
				processDirectKeyDown(keyCode);
				return true;
			}
		}else if(status == STATUS_GAME_OVER){
			// On STATUS_GAME_OVER, Enter or the centre key closes the activity.
			if(keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_DPAD_CENTER){
				((Activity)context).finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private void processDirectKeyDown(int keyCode){
		Log.i(TAG, "direct:"+keyCode);
		// The direction index follows the list order in main_ui_map: 0 up, 1 right, 2 down, 3
		// left.
		int direct = 0;//up
		if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN) direct = 2;//down
		if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT) direct = 3;//left
		if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) direct = 1;//right
		if(focus_key==null) return;
		int tmp_key = current_map.get(focus_key).get(direct);
		if(tmp_key==-1){
			return;
		}
		if(current_map==main_ui_map){
			setItemFocus(focus_key, false);
			// The target tag is turned back into a focus key through map_key_tag before the frame
			// moves.
			String next_key = getMapIntegerKey(map_key_tag, tmp_key);
			setItemFocus(next_key, true);
		}
	}
	/**
	 * A correct pick hides the frame and blocks keys. After 2.5 s it either asks the next blank
	 * through setQue or plays the answer audio. In that case, after 3 s more, it scores and moves
	 * to the next word, or calls finishExam after the last one. A wrong pick only clears
	 * first_right and keeps keys enabled.
	 */
	private void processEnter() {
		if(current_map==main_ui_map){
			if(cur_selindex==right_index){
				getSpriteByTag(TAG_FRAME).setVisible(false);
				play_right();
				keydown_enable = false;
				setAns();
				postDelayed(new Runnable() {
					@Override
					public void run() {
						Voc voc = examVocDatas.get(cur_word-1);
						cur_chip = getNestChip();
						if(cur_chip>voc.getWord().length()){
							play_answer();
							postDelayed(new Runnable() {
								@Override
								public void run() {
									cur_word++;
									// The score counts words finished without any wrong pick.
									if(first_right)((LessonActivity)getContext()).score++;
									if(cur_word>word){
										//弹出分数对话框
										((LessonActivity)getContext()).finishExam();
									}else{
										setExam();
									}
								}
							}, 3000);
						}else{
							setQue();
						}
 					}
				}, 2500);
			}else{
				first_right = false;
				play_wrong();
			}
		}
	}
}
