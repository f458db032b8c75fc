/*
 * Shows the end-of-test report: background, a title bar, the percentage score, two buttons and the
 * stars it was built with, appearing one after another. loadExamRes loads the images on a
 * background thread and, if sounds are already loaded, builds the focus map and sprites before
 * calling the activity's callback. Arrow keys move focus between the replay and vocabulary buttons
 * through main_ui_map. Enter calls back into MixLessonActivity to restart the test or open the
 * vocabulary screen. Keys are ignored until the star animation has finished.
 */
package cn.lanbedor.highlights.mixlesson;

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

public class MixReportView extends SpriteView {
    final int TAG_BG = 10;
    final int TAG_TITLE = 11;
    final int TAG_SCORE = 12;
    // incremented for each star added
    int TAG_STAR1 = 21;
    final int TAG_WORD1 = 31;

    final int TAG_REPLAY = 61;
    final int TAG_VOC = 62;

    int score;
    int star_count;
    /**
     * 1-based number of the star now animating.
     */
    int cur_star;

    int unit;
    int classno;

    AnimEntity laba_animEntity;

    private ArrayList<Voc> vocDatas;
    private ArrayList<Voc> pageVocDatas = new ArrayList<Voc>();
    private Voc curVoc;

    public void setVocDatas(ArrayList<Voc> vocDatas) {
        this.vocDatas = vocDatas;
    }

    public MixReportView(Context context, int score, int star) {
        super(context);
        this.score = score;
        this.star_count = star;
    }

    /**
     * The activity calls onSoundLoadFinish before this; if soundloaded is still false when images
     * finish, the report is not built and the callback never runs.
     */
    public void loadExamRes(final SpriteLoadingCallback callback) {

        new Thread() {
            public void run() {
                HashMap<String, String> images_map = new HashMap<String, String>();
                HashMap<String, Integer> images_id_map = new HashMap<String, Integer>();

                // Each call receives the whole map so far, so earlier images are passed again with
                // every later call.
                images_id_map.put("reportbg.png", R.drawable.reportbg);
                loadSingleImagesFromIds(images_id_map, true, false);

                images_id_map.put("star.png", R.drawable.star);
                loadSingleImagesFromIds(images_id_map, true, false);

                images_id_map.put("volinebg.png", R.drawable.volinebg);
                loadSingleImagesFromIds(images_id_map, true, false);

                images_id_map.put("button_review.png", R.drawable.button_review);
                loadSingleImagesFromIds(images_id_map, true, false);
                images_id_map.put("button_review_on.png", R.drawable.button_review_on);
                loadSingleImagesFromIds(images_id_map, true, false);

                images_id_map.put("button_again.png", R.drawable.button_again);
                loadSingleImagesFromIds(images_id_map, true, false);

                images_id_map.put("button_again_on.png", R.drawable.button_again_on);
                loadSingleImagesFromIds(images_id_map, true, false);

                loadSingleImagesFromStorage(images_map, PackData.pack_storage, false, false);
                Log.d(TAG, "load ui res end");

                if(soundloaded) {
                    initMapData();
                    current_map = main_ui_map;
                    setReport();
                    callback.onResLoadingEnd();
                }
            }
        }.start();
    }

    public void onSoundLoadFinish() {
        super.onSoundLoadFinish();
    }

    /**
     * onKeyDown drops every key while this is false.
     */
    boolean keydown_enable = false;

    /**
     * Each list gives the tag to move to for direction 0 up, 1 right, 2 down, 3 left; every
     * direction from one button leads to the other, so any arrow toggles focus.
     */
    private void initMapData() {
        map_key_tag.put("replay", TAG_REPLAY);
        map_key_tag.put("voc", TAG_VOC);

        ArrayList<Integer> replayArray = new ArrayList<Integer>();
        replayArray.add(TAG_VOC);
        replayArray.add(TAG_VOC);
        replayArray.add(TAG_VOC);
        replayArray.add(TAG_VOC);
        main_ui_map.put("replay", replayArray);

        ArrayList<Integer> vocArray = new ArrayList<Integer>();
        vocArray.add(TAG_REPLAY);
        vocArray.add(TAG_REPLAY);
        vocArray.add(TAG_REPLAY);
        vocArray.add(TAG_REPLAY);
        main_ui_map.put("voc", vocArray);
    }

    /**
     * Maps focus keys to sprite tags; getMapIntegerKey finds the key back from a tag.
     */
    Map<String, Integer> map_key_tag = new HashMap<String, Integer>();
    Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
    Map<String, ArrayList<Integer>> current_map;

    ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();

    private void setReport() {
        if(getSpriteByTag(TAG_BG) == null)
            addSprite("reportbg.png", TAG_BG, 0, 0, false);

        int volinebg_h = 144;
        // Title bar at x 778, y 144*3 = 432; the score text goes at x 838, y 216.
        addSprite("volinebg.png", TAG_TITLE, 778, volinebg_h*3, true);

        float score_w = 18;
        float score_h = 100;
        String score_str = score + " %";
        addTextSprite(score_str, TAG_SCORE, 778+60, volinebg_h*1.5f, true, score_w, score_h);

        addSprite("button_again.png", TAG_REPLAY, 620, 530, true);
        addSprite("button_review.png", TAG_VOC, 920, 530, true);

        setItemFocus("replay", true);

        // With zero stars keys are enabled at once; otherwise play_star enables them after the
        // last star.
        cur_star = 1;
        if(cur_star <= star_count) {
            keydown_enable = false;
            play_star();
        } else
            keydown_enable = true;
    }

    String focus_key;
    /**
     * Uses the _on image when focused; unfocusing sets focus_key to an empty string, so the new
     * item must be focused after the old one is unfocused.
     */
    public void setItemFocus(String key, boolean focus) {
        if(focus)
            focus_key = key;
        else
            focus_key = "";

        String item_icon_str = null;
        if(key.equals("replay")) {
            if(focus)
                item_icon_str = "button_again_on.png";
            else
                item_icon_str = "button_again.png";
        } else if(key.equals("voc")) {
            if(focus)
                item_icon_str = "button_review_on.png";
            else
                item_icon_str = "button_review.png";
        }

        Sprite cur_sprite = getSpriteByTag(map_key_tag.get(key));
        if(cur_sprite != null){
            replaceSprite(item_icon_str, cur_sprite);
        }
    }

    /**
     * Stars sit 142 apart from x 637 at y 319, so the third is at 921; each grows from half to
     * full size, and its finish listener starts the next until cur_star reaches star_count.
     */
    private void play_star() {
        audioMediaPlayer.playSound("star.mp3");
        Sprite sprite = addSprite("star.png", TAG_STAR1++, 637 + 142*(cur_star-1), 638/2, true);
        sprite.scale(0.5f);

        ScaleTo scale_action = ScaleTo.actionWithDuration(sprite, 300, 1.0f);
        actionManager.addAction(scale_action);
        scale_action.addPlayFinishListener(new ActionFinishCall() {
            public void actionFinish() {
                super.actionFinish();

                if(cur_star >= star_count) {
                    keydown_enable = true;
                } else {
                    cur_star++;
                    play_star();
                }
            }
        });
    }

    private void startWhenBitmapsReady() {
    }

    public void start() {
        super.start();
        this.status = STATUS_GAME_STARTED;
        startWhenBitmapsReady();
        this.setFocusableInTouchMode(true);
    }

    public void onViewCreated() {
        super.onViewCreated();
    }

    long keydown_time = 0;

    public boolean onKeyDown(int keycode, KeyEvent msg) {
        super.onKeyDown(keycode, msg);

        // Keys are swallowed while stars are still appearing or any sprite action runs.
        if(!keydown_enable) {
            return true;
        }

        if(actionManager.isActionRunning()) {
            Log.i(TAG, "it is sprite action running");
            return true;
        }

        if(status == STATUS_GAME_STARTED) {
            // Presses within 200 ms of the last accepted one are dropped; only accepted presses
            // update keydown_time.
            long cur_time = System.currentTimeMillis();
            long dur_time = cur_time - keydown_time;
            if(dur_time <= 200){
                return true;
            } else
                keydown_time = cur_time;

            if(keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_DPAD_CENTER) {
                processEnter();
                return true;
            } else if(keycode == KeyEvent.KEYCODE_DPAD_UP) {
                processDirectKeyDown(keycode);
                return true;
            } else if(keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
                processDirectKeyDown(keycode);
                return true;
            } else if(keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
                processDirectKeyDown(keycode);
                return true;
            } else if(keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                processDirectKeyDown(keycode);
                return true;
            }
        } else if(status == STATUS_GAME_OVER) {
            if(keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_DPAD_CENTER) {
                ((Activity)context).finish();
            }
        }

        // Keys not handled above go to SpriteView.
        return super.onKeyDown(keycode, msg);
    }

    private void processDirectKeyDown(int keycode) {
        Log.i(TAG, "direct:" + keycode);
        // Direction index into the main_ui_map lists: up stays 0, right 1, down 2, left 3.
        int direct = 0;
        if(keycode == KeyEvent.KEYCODE_DPAD_RIGHT)
            direct = 1;
        else if(keycode == KeyEvent.KEYCODE_DPAD_DOWN)
            direct = 2;
        else if(keycode == KeyEvent.KEYCODE_DPAD_LEFT)
            direct = 3;

        int cur_node_tag = current_map.get(focus_key).get(direct);
        // A -1 entry would mark no neighbour in that direction.
        if(cur_node_tag == -1){
            return;
        }

        if(current_map == main_ui_map) {
            setItemFocus(focus_key, false);
            setItemFocus(getMapIntegerKey(map_key_tag, cur_node_tag), true);
        }
    }

    /**
     * context must be a MixLessonActivity for these casts to work; both targets destroy or release
     * this view.
     */
    private void processEnter() {
        if(current_map == main_ui_map) {
            if(focus_key.equals("replay")) {
                ((MixLessonActivity)context).replayExam();
            } else if(focus_key.equals("voc")) {
                ((MixLessonActivity)context).gotoVoc();
            }
        }
    }
}
