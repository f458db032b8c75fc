/*
 * Runs a two-choice picture quiz on a sprite canvas, driven by D-pad keys. loadExamRes loads the
 * background, the per-word question and picture images and a UI clip sheet on a worker thread. If
 * sounds are already loaded, it then shows a banner that slides in and out before setExam builds
 * the first question. setExam places the correct picture and a random wrong one at two positions,
 * resets the focus map and enables keys. onKeyDown throttles keys and sends arrows to
 * processDirectKeyDown, which moves a frame between the pictures, and sends Enter to processEnter,
 * which checks the choice.
 */
package cn.lanbedor.highlights.lesson;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.action.MoveTo;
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

public class Exam1View extends SpriteView {
	int lesson,word,unit,classno;
	final int TAG_BG=10,TAG_PLATTIME=11;
	final int TAG_QUE=21,TAG_PIC1=22,TAG_PIC2=23,
			TAG_FRAME=24,
			TAG_LABA=101;
	
	private ArrayList<Voc> vocDatas;
	public void setVocDatas(ArrayList<Voc> vocDatas) {
		this.vocDatas = vocDatas;
	}
 
	private Voc curVoc;
	
	public Exam1View(Context context,int lesson,int word) {
		super(context);
		this.lesson=lesson;
		this.word=word;
		// unit and classno split the lesson number into groups of 15. For example, lesson 17 gives
		// unit 2 and classno 2, and lesson 15 gives unit 1 and classno 15.
		unit = (lesson-1)/15+1;
		classno = (lesson-1)%15+1;
		// Words are numbered from 1, matching the "_1", "_2" suffixes of the image and sound file
		// names.
		cur_word=1;
	}

	public void loadExamRes(){
		new Thread(){

			@Override
			public void run() {
				
				HashMap<String, String> map=
						new HashMap<String, String>();
				// Each key is a file name and its value is the same name under the "k<unit>/"
				// folder. The file names become the bitmap keys that addSprite looks up later.
				String skey1 = "bg_k"+unit+"_"+classno+".png";
				map.put(skey1, "k"+unit+"/"+skey1);
				
				// With word = 3, this loads pic_ and qa_ images with suffixes 1 to 3.
				for (int i = 0; i < word; i++) {
					String skey2 = "pic_k"+unit+"_"+classno+"_"+(i+1)+".png";
					map.put(skey2, "k"+unit+"/"+skey2);
					String skey3 = "qa_k"+unit+"_"+classno+"_"+(i+1)+".png";
					map.put(skey3, "k"+unit+"/"+skey3);
				}
				
				loadSingleImagesFromStorage(map, PackData.pack_storage,
						false, false);
				
				HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
				TextureFrameJsonParser framejsonParser = new TextureFrameJsonParser(context);
				String config_name = "exam_ui.json";
				HashMap<String, ClipEntity> ske_map1 = framejsonParser.parseClipFrame2(config_name);
				hashMap.clear();
				String skekey1 = "exam_ui";
				hashMap.put(skekey1, R.drawable.exam_ui);
				
				loadClipSetImage(hashMap, ske_map1, skekey1);
				// The horn animation uses frames named "horn_" from exam_ui.json and the exam_ui
				// bitmap, so it must be built after loadClipSetImage has stored that bitmap.
				laba_animEntity = new AnimEntity();
				ArrayList<AnimFrame> frames = framejsonParser.parseAnimLocalFrame(config_name, "horn_");
				laba_animEntity.setAnimFrames(frames);
				laba_animEntity.setBitmap(bitmaps.get(skekey1));
				Log.d(TAG, "load ui res end");

				// The scene is only built from here when sounds have already finished loading.
				// Otherwise this thread ends after loading images.
				if(soundloaded){
	    			setPlaytime();
	    		}
			}
			
		}.start();
	}
	@Override
	public void onSoundLoadFinish() {
		super.onSoundLoadFinish();
	}

	AnimEntity laba_animEntity;
	private void setPlaytime(){
		String skey1 = "bg_k"+unit+"_"+classno+".png";
		addSprite(skey1, TAG_BG, 0,0, false);
		// The banner starts at y -360 and moves to (640, 360) with duration 300, while its sound
		// plays.
		Sprite playtime_sprite = addClipSprite("playtime.png", TAG_PLATTIME, 640,-360, true);
		MoveTo moveTo = MoveTo.actionWithDuration(playtime_sprite, 300, 640,360);
		actionManager.addAction(moveTo);
		play_playtime();
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// After 2000 ms the banner slides to y 1080. The null check covers a banner that
				// was removed in the meantime.
				Sprite sprite = getSpriteByTag(TAG_PLATTIME);
				if(sprite!=null){
					MoveTo moveTo = MoveTo.actionWithDuration(sprite, 300, 640,1080);
					actionManager.addAction(moveTo);
				}
				
				
			}
		}, 2000);
		
		// setExam runs at 2500 ms, after the exit slide that began at 2000 ms.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				setExam();
			}
		}, 2500);
    
	}
	/**
	 * right_index is 0 when the correct picture sits at x 356 (TAG_PIC1), and 1 when it sits at x
	 * 932 (TAG_PIC2).
	 */
	int right_index;
	boolean first_right;
	private void setExam(){
		// This is reset for each question, so only a question answered with no wrong pick adds to
		// the score.
		first_right=true;
		String skey1 = "bg_k"+unit+"_"+classno+".png";
		if(getSpriteByTag(TAG_BG)==null)
			addSprite(skey1, TAG_BG, 0, 0, false);
		 
		removeSpriteByTag(TAG_QUE);
 
		String skey2 = "qa_k"+unit+"_"+classno+"_"+cur_word+".png";
		addSprite(skey2, TAG_QUE, 139,
				37, false);
		
		float new_px[]=new float[]{356,932};
		
		right_index = (int)(Math.random()*10000)%2;
		Log.d(TAG, "correct index:"+right_index);
		
		removeSpriteByTag(TAG_PIC1);
		removeSpriteByTag(TAG_PIC2);
		String skey3 = "pic_k"+unit+"_"+classno+"_"+cur_word+".png";
		// choice lands in 1..word, and the loop below draws again until it differs from cur_word.
		int choice = (int)(Math.random()*10000)%word+1;
		
		// pick a wrong picture different from the current word
		for (;choice==cur_word;) {
			choice = (int)(Math.random()*10000)%word+1;
		}
		String skey4 = "pic_k"+unit+"_"+classno+"_"+(choice)+".png";
		if(right_index==0){
			addSprite(skey3, TAG_PIC1, new_px[0], 386,true);
			addSprite(skey4, TAG_PIC2, new_px[1], 386,true);
		}else{
			addSprite(skey4, TAG_PIC1, new_px[0], 386,true);
			addSprite(skey3, TAG_PIC2, new_px[1], 386,true);
		}
		 
		// The frame is created once and reused on later questions, and setItemFocus moves it onto
		// pic1 below.
		if(getSpriteByTag(TAG_FRAME)==null){
			cur_selindex=0;
			addClipSprite("exam1_frame1.png", TAG_FRAME, new_px[cur_selindex], 386,true);
		}
		
		
		// The horn sprite is added only once, and only if its animation finished loading.
		if(getSpriteByTag(TAG_LABA)==null){
			if(laba_animEntity!=null)
			addSprite(new AnimationSprite(laba_animEntity, TAG_LABA, 30, 20, false, false, false));
		}
		
		if(audioMediaPlayer!=null){
			play_que();
		}
		cur_selindex=0;
		cur_select_count=1;
		resetMapData();
		current_map = this.main_ui_map;
		setItemFocus("pic1", true);
		// Keys stay ignored until the question is fully built.
		keydown_enable=true;
	}

 
	private void play_playtime(){
		String key = "playtime.mp3";
		audioMediaPlayer.playSound(key);
	}
	String focus_key;
	int cur_word;
	private void play_que(){
		String key = "qa_k"+unit+"_"+classno+"_"+(cur_word)+".mp3";
		audioMediaPlayer.playSound(key);

	}
	
	private void play_wrong(){
		// This picks wrong1 to wrong3 at random, and play_right picks good1 to good7.
		int num = (int)(Math.random()*10000)%3+1;
		String key = "wrong"+num+".mp3";
		audioMediaPlayer.playSound(key);
	}
	
	
	private void play_right(){
		int num = (int)(Math.random()*10000)%7+1;
		String key = "good"+num+".mp3";
		audioMediaPlayer.playSound(key);
	}
	@Override
	public void start() {
		super.start();
		// onKeyDown handles keys only in this status (or game over).
		this.status=STATUS_GAME_STARTED;
		 
		startWhenBitmapsReady();		
		this.setFocusableInTouchMode(true);
	}
	private void startWhenBitmapsReady() {
		
	}

	/**
	 * current_map is null until setExam points it at main_ui_map.
	 */
	Map<String, ArrayList<Integer>> current_map,main_ui_map=new HashMap<String, ArrayList<Integer>>();
	Map<String, Integer> map_key_tag=new HashMap<String, Integer>();
	
	private void resetMapData(){
		main_ui_map.clear();
		
		map_key_tag.clear();
		map_key_tag.put("pic1", TAG_PIC1);
		map_key_tag.put("pic2", TAG_PIC2);
		
		// neighbours per key, indexed up/right/down/left
		ArrayList<Integer> usList = new ArrayList<Integer>();
		// From either picture every direction leads to the other one, so any arrow toggles the
		// selection.
		usList.add(TAG_PIC2);
		usList.add(TAG_PIC2);
		usList.add(TAG_PIC2);
		usList.add(TAG_PIC2);
		main_ui_map.put("pic1", usList);
		
		usList = new ArrayList<Integer>();
		usList.add(TAG_PIC1);
		usList.add(TAG_PIC1);
		usList.add(TAG_PIC1);
		usList.add(TAG_PIC1);
		main_ui_map.put("pic2", usList);
		 
		usList = new ArrayList<Integer>();
		// "laba" has no way up (-1); every other direction leads to pic1.
		usList.add(-1);
		usList.add(TAG_PIC1);
		usList.add(TAG_PIC1);
		usList.add(TAG_PIC1);
		main_ui_map.put("laba", usList);
	}
	@Override
	public void onViewCreated() {
		super.onViewCreated();
		
		
	}
	
	int cur_selindex=0;
	int cur_select_count=1;
	/**
	 * Deselecting clears focus_key to "". Selecting a picture sets cur_selindex, which
	 * processEnter compares with right_index, and moves the frame to that picture's x and y.
	 */
	public void setItemFocus(String key,boolean selected){
		if(selected){
			this.focus_key= key;
		}else{
			this.focus_key= "";
		}
		
		if(key.equals("laba")){
			Sprite sprite = getSpriteByTag(map_key_tag.get(key));
			if(sprite!=null&&selected){
 
				((AnimationSprite)sprite).replay();
			}
			 
		}else if(key.equals("pic1")){
			Sprite sprite = getSpriteByTag(map_key_tag.get(key));
			if(sprite!=null&&selected){
				cur_selindex=0;
				Sprite framesprite = getSpriteByTag(TAG_FRAME);
				if(framesprite!=null){
					framesprite.setX(sprite.getX());
					framesprite.setY(sprite.getY());
				}
			}
			 
		}else if(key.equals("pic2")){
			Sprite sprite = getSpriteByTag(map_key_tag.get(key));
			if(sprite!=null&&selected){
				cur_selindex=1;
				Sprite framesprite = getSpriteByTag(TAG_FRAME);
				if(framesprite!=null){
					framesprite.setX(sprite.getX());
					framesprite.setY(sprite.getY());
				}
			}
			 
		}
		
		// every fifth selection replays the question
		if(selected && cur_select_count%5==0){
			Log.d(TAG, "c = "+cur_select_count);
			play_que();
			AnimationSprite sprite = (AnimationSprite)getSpriteByTag(TAG_LABA);
			if(sprite!=null)
			sprite.replay();
		}
		if(selected){
			cur_select_count++;
		}
		
		
		return;
	}
	ArrayList<Sprite> bsSprites=new ArrayList<Sprite>();
	private void processDirectKeyDown(int keyCode){
		Log.i(TAG, "direct:"+keyCode);
		int index=0;
		// UP and any other key map to index 0, RIGHT to 1, DOWN to 2 and LEFT to 3.
		index = keyCode==KeyEvent.KEYCODE_DPAD_DOWN?2:0;
		index = keyCode==KeyEvent.KEYCODE_DPAD_LEFT?3:index;
		index = keyCode==KeyEvent.KEYCODE_DPAD_RIGHT?1:index;
		if(focus_key==null) return;
		// For example, with focus on pic1, RIGHT gives index 1, which is TAG_PIC2.
		// getMapIntegerKey turns that tag back into "pic2".
		int next_tag=current_map.get(focus_key).get(index);
		if(next_tag==-1) return;
		if(current_map==main_ui_map){
			// The old key is cleared first, then the new key is selected, which sets focus_key and
			// raises the selection count.
			setItemFocus(focus_key,false);
			setItemFocus(getMapIntegerKey(map_key_tag, next_tag),true);
		}
		 
		
	}
	

	private void processEnter(){
		if(current_map==main_ui_map){

 
					if(right_index==cur_selindex){
						play_right();
						// Keys stay disabled during the 2500 ms delay so the same answer can't be
						// confirmed twice.
						keydown_enable=false;
						postDelayed(new Runnable() {
							
							@Override
							public void run() {
								cur_word++;
								if(first_right){
									((LessonActivity)getContext()).score++;
								}
								// After the last word, the hosting LessonActivity ends the exam.
								// Otherwise the next question is built.
								if(cur_word>word){
									((LessonActivity)getContext()).finishExam();
								}else{
									setExam();
								}
							}
						}, 2500);
						
 
					}else{
						// Keys stay enabled, so the player can retry, but this question will no
						// longer score.
						first_right=false;
						
						play_wrong();
					}
		}
	}
	boolean keydown_enable=false;
	long keydown_time=0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Disabled keys are consumed rather than passed on.
		if(!keydown_enable){
			return true;
		}
		// Keys are ignored while a sprite action, such as a banner slide, is still moving.
		if(actionManager.isActionRunning()){
			Log.i(TAG, "it is sprite action running");
			return true;
		}
		if(status==STATUS_GAME_STARTED){
			long cur_keydown_time = System.currentTimeMillis();
			// A key within 200 ms of the last accepted key is dropped. Only accepted keys update
			// keydown_time.
			if(cur_keydown_time-keydown_time<=200){
				return true;
			}else{
				keydown_time=cur_keydown_time;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					||keyCode == KeyEvent.KEYCODE_ENTER){
				processEnter();
				return true;
			}else if(
			 
			keyCode == KeyEvent.KEYCODE_DPAD_UP
			){
				
				processDirectKeyDown(keyCode);

				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					 
			){
				
				processDirectKeyDown(keyCode);

				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					 
			){
				
				processDirectKeyDown(keyCode);

				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					 
			){
				
				processDirectKeyDown(keyCode);

				return true;
			}
			
			 
		}else if(status==STATUS_GAME_OVER){
			// Once the game is over, Enter closes the hosting Activity.
			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					||keyCode == KeyEvent.KEYCODE_ENTER){
				((Activity)context).finish();
			}
		}
		// Keys not handled above return the superclass's result.
		return super.onKeyDown(keyCode, event);
	}
}
