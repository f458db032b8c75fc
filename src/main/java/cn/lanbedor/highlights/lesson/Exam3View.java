/*
 * Runs a picture-ordering exercise in which, for each word of a lesson, four picture pieces are
 * shown in a shuffled column and the learner moves a focus frame with the remote's up and down
 * keys, pressing Enter to pick the piece that belongs in the next of four target slots.
 * loadExamRes loads every image on a background thread and then calls setExam, which builds one
 * word's screen and hands off to setQue for each slot. processEnter animates a correct piece into
 * its slot and, after the fourth, plays the answer and advances through nextWord. The fields
 * cur_word, cur_chip, cur_selindex and opto carry the state shared between these steps.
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
import cn.lanbedor.highlights.base.action.Action;
import cn.lanbedor.highlights.base.action.ActionFinishCall;
import cn.lanbedor.highlights.base.action.MoveTo;
import cn.lanbedor.highlights.base.action.ScaleTo;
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

public class Exam3View extends SpriteView{
	final int TAG_BG = 10;
	final int TAG_PBG = 11;
	final int TAG_PBG_OK = 12;
	final int TAG_QUE = 21;
	final int TAG_PICOPT1 = 22;
	final int TAG_PICOPT2 = 23;
	final int TAG_PICOPT3 = 24;
	final int TAG_PICOPT4 = 25;
	final int TAG_FRAME = 35;
	final int TAG_FRAME1 = 36;
	final int TAG_LABA = 101;
	/**
	 * Unit and class number are derived from this one-based lesson index, 15 classes per unit.
	 */
	int lesson;//从1开始
	protected int unit;//从1开始
	protected int classno;//从1开始
	int word;//本课的识字数
	int cur_selindex = 0;
	/**
	 * One-based number of the piece, and of its target slot in pts, that must be placed next; runs
	 * from 1 to 4, and passing 4 ends the word.
	 */
	int cur_chip;
	/**
	 * Counts focus moves for the current word so every tenth one can replay the question; reset to
	 * 1 in setExam.
	 */
	int cur_select_count = 1;
	protected int cur_word;
	private Voc curVoc;
	private ArrayList<Voc> pageVocDatas = new ArrayList<Voc>();
	boolean keydown_enable = false;
	/**
	 * For each option key, the neighbouring option tags in the order up, right, down, left, with
	 * -1 meaning no move; rebuilt by resetMapData.
	 */
	Map<String,ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
	String focus_key;
	Map<String,ArrayList<Integer>> current_map;
	Map<String,Integer> map_key_tag = new HashMap<String, Integer>();
	/**
	 * Shuffled permutation of 0..3; the option in column slot i shows piece opto[i]+1.
	 */
	Integer opto[];
	AnimEntity laba_animEntity;
	/**
	 * Stays true only if no wrong option was picked for the current word; nextWord uses it to
	 * award a point.
	 */
	protected boolean first_right;
	int right_index;
	ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();
	//背景图, 混合练习用bg4
	protected String bg_name = "exam3_bg.png";
	protected int bg_id = R.drawable.exam3_bg;
	//按键间隔控制的上次按键时间
	long keydown_time = 0;
	
	//当前词汇集合
	private ArrayList<Voc> vocDatas;
	public void setVocDatas(ArrayList<Voc> vocDatas){
		this.vocDatas=vocDatas;
	}
	
	/**
	 * Example: lesson 17 gives unit (16/15)+1 = 2 and classno (16%15)+1 = 2, so its images are
	 * named like "qb_k2_2_1.png".
	 */
	public Exam3View(Context context, int lesson,int word) {
		super(context);
		this.lesson=lesson;
		this.word=word;
		unit = (this.lesson-1)/15+1;
		classno = (this.lesson-1)%15+1;
		cur_word = 1;
	}
	
	/**
	 * Runs off the UI thread, so setExam is only called from here when sounds have already
	 * finished loading.
	 */
	public void loadExamRes() {
		new Thread(){
			@Override
			public void run() {
				HashMap<String, Object> obj_load_storage_map = new HashMap<String, Object>();
				HashMap<String, Integer> obj_load_map = new HashMap<String, Integer>();
				String name = "";
				obj_load_map.put(bg_name, bg_id);
				loadSingleImagesFromIds(obj_load_map,true,false);
				obj_load_map.clear();
				String pack_path = PackData.pack_storage;
				// Loads seven images for each word of the lesson: question, piece background,
				// finished picture and the four pieces, all from the pack folder "k<unit>/".
				for(int i = 0;i < word;i++){
					name = "qb_k"+unit+"_"+classno+"_"+(i+1)+".png";
					obj_load_storage_map.put(name,"k"+unit+"/"+name);
					name = "pbg_k"+unit+"_"+classno+"_"+(i+1)+".png";
					obj_load_storage_map.put(name,"k"+unit+"/"+name);
					name = "ok_k"+unit+"_"+classno+"_"+(i+1)+".png";
					obj_load_storage_map.put(name,"k"+unit+"/"+name);
					name = "pl_k"+unit+"_"+classno+"_"+(i+1)+"_1.png";	
					obj_load_storage_map.put(name,"k"+unit+"/"+name);
					name = "pl_k"+unit+"_"+classno+"_"+(i+1)+"_2.png";
					obj_load_storage_map.put(name,"k"+unit+"/"+name);
					name = "pl_k"+unit+"_"+classno+"_"+(i+1)+"_3.png";
					obj_load_storage_map.put(name,"k"+unit+"/"+name);
					name = "pl_k"+unit+"_"+classno+"_"+(i+1)+"_4.png";
					obj_load_storage_map.put(name,"k"+unit+"/"+name);
				}
				loadSingleImagesFromStorage(obj_load_storage_map, pack_path, false,false);
				
				
				TextureFrameJsonParser parser = new TextureFrameJsonParser(context);
				
				String json_name = "exam_ui.json";
				HashMap<String, ClipEntity> clipEntities = parser.parseClipFrame2(json_name);
				obj_load_map.clear();
				obj_load_map.put("exam_ui", R.drawable.exam_ui);
				loadClipSetImage(obj_load_map, clipEntities, "exam_ui");
				//解析可以直接用AnimEntity获取
				laba_animEntity = new AnimEntity();
				// The horn animation uses the frames whose names start with "horn_" in the same
				// atlas as the clip sprites.
				ArrayList<AnimFrame> aniFrames = parser.parseAnimLocalFrame(json_name,"horn_");
				laba_animEntity.setAnimFrames(aniFrames);
				laba_animEntity.setBitmap(bitmaps.get("exam_ui"));
				
				Log.d(TAG, "load ui res end");
				if(soundloaded){
					setExam();
				}
			}
		}.start();
	}
	
	
	
	@Override
	public void onSoundLoadFinish() {
		super.onSoundLoadFinish();
	}
	/**
	 * Builds the screen for cur_word; the background, focus frame and horn are added only when
	 * missing, so they survive from one word to the next while the per-word sprites are replaced.
	 */
	protected void setExam(){
		
		first_right = true;
		if(getSpriteByTag(TAG_BG)==null){
			addSprite(bg_name,TAG_BG,0,0,false);
		}
		
		removeSpriteByTag(TAG_QUE);
		addSprite("qb_k"+unit+"_"+classno+"_"+(cur_word)+".png",TAG_QUE,137+2,37,false);
		
		
		//show bg
			removeSpriteByTag(TAG_PBG);
			removeSpriteByTag(TAG_PBG_OK);
			addSprite("pbg_k"+unit+"_"+classno+"_"+(cur_word)+".png",TAG_PBG,473+2,392,true);
		
		float[] ys = new float[]{148,148+160,468,468+160};
		// This is a shuffled order of 0..3. Slot i shows piece opto[i]+1 at y ys[i].
		opto = Global.disorderArray(4);
		right_index = (int)(Math.random()*10000)%2;
		
		
		//add 4 options
		
		Log.d(TAG, "correct index:"+right_index);
		removeSpriteByTag(TAG_PICOPT1);
		removeSpriteByTag(TAG_PICOPT2);
		removeSpriteByTag(TAG_PICOPT3);
		removeSpriteByTag(TAG_PICOPT4);
		Sprite tmp;
		
		for (int i = 0; i < 4; i++) {
			// Every option starts at x 1105 in the right column; setQue and resetMapData treat
			// that exact x as "not yet placed".
			tmp = addSprite("pl_k"+unit+"_"+classno+"_"+(cur_word)+"_"+(opto[i]+1)+".png",TAG_PICOPT1+i,1104+1,ys[i],true);
			tmp.scale(0.556f);
		}
		// The frame is created only once; later words reposition it through setQue and
		// setItemFocus.
		if(getSpriteByTag(TAG_FRAME)==null){
			cur_selindex = 0;
			addClipSprite("exam3_frame2.png",TAG_FRAME,1103+2,ys[cur_selindex],true);
		}
		
		if(getSpriteByTag(TAG_LABA)==null){
			if(laba_animEntity != null){
				addSprite(new AnimationSprite(laba_animEntity, TAG_LABA, 30, 20, false, false,false));
			}
		}
		
		if(audioMediaPlayer != null){
			play_que();
		}
		// These resets must come before setQue, which reads cur_chip to place the slot marker.
		cur_chip = 1;
		cur_selindex = 0;
		cur_select_count=1;
		
		current_map = main_ui_map;
		setQue();
	}
	/**
	 * Moves the focused option to the slot for cur_chip and restores its full size; the move
	 * action is returned so the caller can continue once it ends.
	 */
	private Action setAns(){
		
		Sprite sp = getSpriteByTag(cur_selindex+TAG_PICOPT1);
		MoveTo move = MoveTo.actionWithDuration(sp, 300, pts[cur_chip-1][0], pts[cur_chip-1][1]);
		ScaleTo scale = ScaleTo.actionWithDuration(sp, 300, 1.0f);
		actionManager.addAction(move);
		actionManager.addAction(scale);
		return move;
	}
	/**
	 * Target positions for pieces 1 to 4, laid out as a two-by-two grid: top-left, top-right,
	 * bottom-left, bottom-right.
	 */
	int pts[][]={{262,269},{691,269},{262,511},{691,511}};
	
	/**
	 * Prepares the next slot: rebuilds navigation around the remaining options, focuses the first
	 * option still in the column, marks the target slot and re-enables keys.
	 */
	private void setQue(){
		resetMapData();
		//init
		getSpriteByTag(TAG_FRAME).setVisible(true);
		// Placed options have been moved away from x 1105, so this picks the topmost piece still
		// waiting.
		for (int i = 0; i < 4; i++) {
			Sprite sp = getSpriteByTag(TAG_PICOPT1+i);
			if(sp!=null){
				if(sp.getX()==1104+1){
					setItemFocus("pic"+(i+1), true);
					break;
				}
			}
			
		}
		
		float x = pts[cur_chip-1][0];
		float y = pts[cur_chip-1][1];
		Sprite seq = getSpriteByTag(TAG_FRAME1);
		if(seq == null){
			addClipSprite("exam3_frame1.png", TAG_FRAME1, x, y,true);
		}else{
			seq.setX(x);
			seq.setY(y);
		}
		
		keydown_enable = true;
	}
	protected void play_que(){
		String name = "qb_k"+unit+"_"+classno+"_"+(cur_word)+".mp3";
		audioMediaPlayer.playSound(name);
	}
	
	
	private void play_wrong(){
		// Picks one of three wrong-answer clips; play_right below picks one of seven.
		String name = "wrong"+(((int)(Math.random()*10000)%3)+1)+".mp3";
		audioMediaPlayer.playSound(name);
	}
	private void play_right(){
		String name = "good"+(((int)(Math.random()*10000)%7)+1)+".mp3";
		audioMediaPlayer.playSound(name);
	}
	protected void play_ans(){
		String name = "an_k"+unit+"_"+classno+"_"+(cur_word)+".mp3";
		audioMediaPlayer.playSound(name);
	}
	/**
	 * Called after the fourth piece lands; the loose pieces and slot marker are removed and the
	 * finished picture is laid over the piece background at the same spot.
	 */
	private void play_answer(){
		play_ans();
		
		removeSpriteByTag(TAG_PICOPT1);
		removeSpriteByTag(TAG_PICOPT2);
		removeSpriteByTag(TAG_PICOPT3);
		removeSpriteByTag(TAG_PICOPT4);
		
		removeSpriteByTag(TAG_FRAME1);
		//按正确顺序放好了
		addSprite("ok_k"+unit+"_"+classno+"_"+(cur_word)+".png",TAG_PBG_OK,473+2,392,true);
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
	/**
	 * Drops placed options from map_key_tag, then links each option to the nearest remaining one
	 * above and below. Example: with pic2 placed, pic1 leads down to pic3 and pic3 leads up to
	 * pic1. Left and right are always -1.
	 */
	private void resetMapData(){
		main_ui_map.clear();
		map_key_tag.clear();
				map_key_tag.put("pic1", TAG_PICOPT1);
				map_key_tag.put("pic2", TAG_PICOPT2);
				map_key_tag.put("pic3", TAG_PICOPT3);
				map_key_tag.put("pic4", TAG_PICOPT4);
				for (int i = 0; i < 4; i++) {
					Sprite sp = getSpriteByTag(TAG_PICOPT1+i);
					if(sp.getX()!=1104+1){
						map_key_tag.remove("pic"+(i+1));
					}
				}
				
				//[上，右，下，左]
				ArrayList<Integer> arr = new ArrayList<Integer>();
				arr.add(-1);
				arr.add(-1);
				if(map_key_tag.get("pic2")!=null){
					arr.add(TAG_PICOPT2);
				}else{
					if(map_key_tag.get("pic3")!=null){
						arr.add(TAG_PICOPT3);
					}else{
						if(map_key_tag.get("pic4")!=null){
							arr.add(TAG_PICOPT4);
						}else{
							arr.add(-1);
						}
					}
				}
				arr.add(-1);
				main_ui_map.put("pic1",arr);

				//[上，右，下，左]
				arr = new ArrayList<Integer>();
				if(map_key_tag.get("pic1")!=null){
					arr.add(TAG_PICOPT1);
				}else{
					arr.add(-1);
				}
				arr.add(-1);
				if(map_key_tag.get("pic3")!=null){
					arr.add(TAG_PICOPT3);
				}else{
					if(map_key_tag.get("pic4")!=null){
						arr.add(TAG_PICOPT4);
					}else{
						arr.add(-1);
					}
				}
				arr.add(-1);
				main_ui_map.put("pic2",arr);

				//[上，右，下，左]
				arr = new ArrayList<Integer>();
				if(map_key_tag.get("pic2")!=null){
					arr.add(TAG_PICOPT2);
				}else{
					if(map_key_tag.get("pic1")!=null){
						arr.add(TAG_PICOPT1);
					}else{
						arr.add(-1);
					}
				}
				arr.add(-1);
				if(map_key_tag.get("pic4")!=null){
					arr.add(TAG_PICOPT4);
				}else{
					arr.add(-1);
				}
				arr.add(-1);
				main_ui_map.put("pic3",arr);

				//[上，右，下，左]
				arr = new ArrayList<Integer>();
				if(map_key_tag.get("pic3")!=null){
					arr.add(TAG_PICOPT3);
				}else{
					if(map_key_tag.get("pic2")!=null){
						arr.add(TAG_PICOPT2);
					}else{
						if(map_key_tag.get("pic1")!=null){
							arr.add(TAG_PICOPT1);
						}else{
							arr.add(-1);
						}
					}
				}
				arr.add(-1);
				arr.add(-1);
				arr.add(-1);
				main_ui_map.put("pic4",arr);
	}
	@Override
	public void onViewCreated() {
		super.onViewCreated();
	}
	
	/**
	 * Setting focus records the key, moves the frame onto that option and sets cur_selindex to its
	 * slot index; unfocusing only clears focus_key.
	 */
	public void setItemFocus(String key,boolean b){
		if(b)
			focus_key = key;
		else
			focus_key = "";
		if(key.equals("pic1")){
			Sprite sp = getSpriteByTag(map_key_tag.get(key));
			if(sp!=null&&b){
				cur_selindex = 0;
				Sprite frame = getSpriteByTag(TAG_FRAME);
				if(frame != null){
					frame.setX(sp.getX());
					frame.setY(sp.getY());
				}
			}
		}
		else if(key.equals("pic2")){
			Sprite sp = getSpriteByTag(map_key_tag.get(key));
			if(sp!=null&&b){
				cur_selindex = 1;
				Sprite frame = getSpriteByTag(TAG_FRAME);
				if(frame != null){
					frame.setX(sp.getX());
					frame.setY(sp.getY());
				}
			}
		}
		else if(key.equals("pic3")){
			Sprite sp = getSpriteByTag(map_key_tag.get(key));
			if(sp!=null&&b){
				cur_selindex = 2;
				Sprite frame = getSpriteByTag(TAG_FRAME);
				if(frame != null){
					frame.setX(sp.getX());
					frame.setY(sp.getY());
				}
			}
		}else if(key.equals("pic4")){
			Sprite sp = getSpriteByTag(map_key_tag.get(key));
			if(sp!=null&&b){
				cur_selindex = 3;
				Sprite frame = getSpriteByTag(TAG_FRAME);
				if(frame != null){
					frame.setX(sp.getX());
					frame.setY(sp.getY());
				}
			}
		}
		
		// Every tenth focus move replays the question sound and the horn animation. The check runs
		// before the increment, on the focus call only.
		if(b && cur_select_count%10 == 0){
			Log.d(TAG, "c = "+cur_select_count);
			play_que();
			AnimationSprite laba_sp = (AnimationSprite)getSpriteByTag(TAG_LABA);
			if(laba_sp != null){
				laba_sp.replay();
			}
		}
		if(b){
			cur_select_count++;
		}
	}
	
	/**
	 * arrowid starts at 0, the up entry, so DPAD_UP and any unlisted key both use the up
	 * neighbour.
	 */
	private void processDirectKeyDown(int keycode){
		Log.i(TAG, "direct:"+keycode);
		int arrowid  = 0;
		if(keycode == KeyEvent.KEYCODE_DPAD_DOWN){
			arrowid = 2;
		}
		if(keycode == KeyEvent.KEYCODE_DPAD_LEFT){
			arrowid = 3;
		}
		if(keycode == KeyEvent.KEYCODE_DPAD_RIGHT){
			arrowid = 1;
		}
		if(focus_key == null){
			return;
		}
		// A -1 entry, which every left and right entry is, leaves the focus where it is.
		int next_id = current_map.get(focus_key).get(arrowid);
		if(next_id == -1){
			return;
		}
		
		if(current_map == main_ui_map){
			setItemFocus(focus_key, false);
			setItemFocus(getMapIntegerKey(map_key_tag,next_id), true);
		}
		
	}
	
	/**
	 * The answer is right when the focused slot holds piece cur_chip. Example: with opto {2,0,3,1}
	 * and cur_chip 1, only slot index 1 (pic2) is accepted.
	 */
	private void processEnter(){
		if(current_map == main_ui_map){
			if(cur_chip-1 == opto[cur_selindex]){
				getSpriteByTag(TAG_FRAME).setVisible(false);
				// The fourth piece gets no praise sound because play_answer plays the answer audio
				// once it lands.
				if(cur_chip < 4){
					//play effect
					play_right();
				}
				// Keys stay off until the move ends, so no second Enter can act on a piece in
				// flight.
				keydown_enable = false;
				Action a = setAns();
				a.addPlayFinishListener(new ActionFinishCall(){
					@Override
					public void actionFinish() {
						super.actionFinish();
						cur_chip++;
						if(cur_chip > 4){
							//四个都放好了
							play_answer();
							
							// Leaves four seconds to show the finished picture and play the answer
							// before the next word.
							postDelayed(new Runnable(){
								@Override
								public void run() {
									nextWord();
								}
								
							},4000);
						}else{
							setQue();
						}
					}});
				
			}else{
				//play error effect
				first_right = false;
				play_wrong();
			}
		}
	}
	
	/**
	 * Ends the exam through the hosting activity once cur_word passes the lesson's word count;
	 * otherwise it builds the next word.
	 */
	protected void nextWord(){
		cur_word++;
		if(first_right){
			((LessonActivity)getContext()).score++;
		}
		if(cur_word > word){
			((LessonActivity)getContext()).finishExam();
		}else{
			setExam();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Keys are swallowed while a piece is moving or before setQue has run.
		if(!keydown_enable){
			return true;
		}
		if(this.actionManager.isActionRunning()){
			Log.i(TAG, "it is sprite action running");
			return true;
		}
		if(status == STATUS_GAME_STARTED){
			//加入按键间隔响应控制
			long temp_time = System.currentTimeMillis();
			// Presses within 200 ms of the last accepted one are ignored; the time is updated only
			// for accepted presses.
			if(temp_time-keydown_time<=200){
				return true;
			}
			keydown_time = temp_time;
			
			if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
				processEnter();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
				processDirectKeyDown(keyCode);
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
				processDirectKeyDown(keyCode);
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
				processDirectKeyDown(keyCode);
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				processDirectKeyDown(keyCode);
				return true;
			}
		}else if(status == STATUS_GAME_OVER){
			if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
				((Activity)context).finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
