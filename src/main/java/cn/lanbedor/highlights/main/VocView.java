/*
 * Shows one page of vocabulary items as a three-column grid of title images that the D-pad moves
 * through. Beside the grid it shows a large picture of the focused word and a progress bar of how
 * many words have readable lesson packs. configDownload fetches a version config, reads max_page,
 * and downloads the vocabulary pack when the stored version differs; either way it ends in
 * loadVocJson. loadVocJson keeps the current page's items, and loadVocRes loads their images on a
 * worker thread, then builds sprites, the key map and focus on word1 on the UI thread. onKeyDown
 * moves focus through main_ui_map, plays a word on Enter or switches page through unloadVocRes,
 * and thread_processing blocks keys while loading or downloading.
 */
package cn.lanbedor.highlights.main;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.bean.Version;
import cn.lanbedor.highlights.bean.Voc;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.download.Async_download;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VocView extends SpriteView {
    private ArrayList<Voc> vocDatas;
    private Voc curVoc;
    private ArrayList<Voc> pageVocDatas = new ArrayList<>();
    /**
     * Number of items on the current page, set from pageVocDatas.size() in loadVocJson; it bounds
     * the word1..wordN keys built in resetMapData.
     */
    int grid = 15;
    /**
     * col_len is the column count used by resetMapData; max_page stays 1 until configDownload
     * reads it from the version config, so until then next never leaves page 1.
     */
    int page, col_len = 3, max_page;
    boolean canMove = false;
    /**
     * learn_word counts items whose lesson pack is readable, max_word is the size of vocDatas;
     * setVocUI turns them into a percentage.
     */
    int learn_word, max_word;       // 完成的单词个数

    final int TAG_BG = 10, TAG_ITEM_1 = 21, TAG_ITEM_2 = 22, TAG_ITEM_3 = 11;
    /**
     * Word items take consecutive tags from BTN_WORD1, so wordN has tag BTN_WORD1+N-1: word1 is
     * 31, word15 is 45.
     */
    final int TAG_ITEM_PRE = 15, TAG_ITEM_NEXT = 16;  final int BTN_WORD1 = 31;
    /**
     * PRG_ITEM is not final because each progress-bar sprite takes the next tag from it.
     */
    final int PIC_DOG = 80; int PRG_ITEM = 500;      // ui

    /**
     * Each list holds target tags in the order up, right, down, left, with -1 for no move;
     * processDirectKeyDown indexes it in that order.
     */
    Map<String, ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();       // 选中标签往上下左右走的映射
    Map<String, Integer> map_key_tag = new HashMap<String, Integer>();             // key 到sprite tag的映射
    Map<String, ArrayList<Integer>> current_map;       // 当前ui的key映射对象
    ArrayList<Sprite> bsSprites = new ArrayList<Sprite>();       // 新建气球sprites

    String focus_key; int focus_cno;        // 重点项的key
    boolean thread_processing = false;      // 当前是否处于线程处理任务
    long keydown_time = 0;              // 上一次keydown时间，用于过滤高频操作

    /**
     * A null list is ignored and keeps the previous data. The pack number is (unit-1)*15+classNo,
     * so unit 2, class 3 gives 18 and checks canReadPack[17].
     */
    public void setVocDatas(ArrayList<Voc> vocDatas) {
        if(vocDatas==null) return;

        this.vocDatas = vocDatas;
        learn_word = 0; max_word = vocDatas.size();
        for (int i = 0; i < vocDatas.size(); i++) {
            Voc voc = vocDatas.get(i);
            int cno = ((voc.getUnit()-1)*15) + voc.getClassNo();
            if(PackData.canReadPack[cno-1]) learn_word ++;
        }

        Log.d(TAG, "learn:"+learn_word+" all:"+max_word);
    }

    public VocView(Context context, int page) {
        super(context);
        this.page = page;
        this.max_page = 1;
    }

    /**
     * Keeps items whose page matches the current page, in vocDatas order; that order decides each
     * item's grid slot and wordN key. If vocDatas was never set, pageVocDatas and grid stay as
     * they were.
     */
    public void loadVocJson() {
        if(vocDatas!=null) {
            pageVocDatas.clear();
            for (int i = 0; i < vocDatas.size(); i++) {
                Voc voc = vocDatas.get(i);
                if (page == voc.getPage()) {
                    pageVocDatas.add(voc);
                }
            }
            grid = pageVocDatas.size();
        }

        loadVocRes();
    }

    public void loadVocRes() {

        // Images are decoded off the UI thread; thread_processing is cleared only after sprites,
        // key map and focus exist, so keys never see a half-built page.
        new Thread(){
            public void run() {
                Map<String, String> dataSource = new HashMap<String, String>();

                // load image
                for (Voc voc : pageVocDatas) {
                    int ko = voc.getUnit(), no = voc.getClassNo(), order = voc.getOrder();
                    String vocOnFilename = "vo_k" + ko + "_" + no + "_" + order + "on.png";                     // 点亮的单个title
                    dataSource.put(vocOnFilename, "voc/"+vocOnFilename);
                    String vocOffFilename = "vo_k" + ko + "_" + no + "_" + order + ".png";
                    dataSource.put(vocOffFilename, "voc/"+vocOffFilename);

                    String voc_filename = "voc_k" + ko + "_" + no + "_" + order + ".png";
                    dataSource.put(voc_filename, "voc/" + voc_filename);
                }
                loadSingleImagesFromStorage(dataSource, PackData.pack_storage, false, false);

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVocUI();
                        resetMapData();
                        // Focus restarts at word1 after every page build, which also replaces a
                        // focus left on pre or next.
                        setItemFocus("word1", true);
                        thread_processing = false;
                    }
                });
            }
        }.start();

    }

    /**
     * new_page is the page to show next; 0 only unloads the current page's images.
     */
    private void unloadVocRes(final int new_page) {
        // Keys wait until the new page is built: the worker refills pageVocDatas and grid.
        thread_processing = true;
        // Pre and next are redrawn unfocused because focus moves to word1 once the new page is
        // built.
        ClipSprite bs_next = (ClipSprite)getSpriteByTag(TAG_ITEM_NEXT);
        if(bs_next!=null) bs_next.replaceClip(clipsSet.get("but_next.png"));
        ClipSprite bs_pre = (ClipSprite)getSpriteByTag(TAG_ITEM_PRE);
        if(bs_pre!=null) bs_pre.replaceClip(clipsSet.get("but_pre.png"));

        new Thread(){
            public void run() {
                Map<String, String> dataSource = new HashMap<String, String>();

                // unload image
                for (Voc voc : pageVocDatas) {
                    int ko = voc.getUnit(), no = voc.getClassNo(), order = voc.getOrder();
                    String vocOnFilename = "vo_k" + ko + "_" + no + "_" + order + "on.png";                     // 点亮的单个title
                    dataSource.put(vocOnFilename, "voc/"+vocOnFilename);
                    String vocOffFilename = "vo_k" + ko + "_" + no + "_" + order + ".png";
                    dataSource.put(vocOffFilename, "voc/"+vocOffFilename);

                    String voc_filename = "voc_k" + ko + "_" + no + "_" + order + ".png";  // 总页面的png
                    dataSource.put(voc_filename, "voc/"+voc_filename);
                }
                unloadImage(dataSource);

                // page changes on this worker thread; loadVocJson then starts its own loader
                // thread, whose UI part clears thread_processing.
                if(new_page!=0) {
                    page = new_page;
                    loadVocJson();
                }
            }
        }.start();
    }

    public void start() {
        super.start();
        // Key handling acts only while current_map is main_ui_map, so it is set before any key
        // arrives.
        current_map = main_ui_map;
        status = STATUS_GAME_STARTED;

        // Only background, banner, rate frame, word frame and the two buttons are added here; word
        // sprites come later from setVocUI.
        startWhenBitmapsReady();
        this.setFocusableInTouchMode(true);
    }

    /**
     * Rebuilt after each page load because the edges and the last word's tag depend on how many
     * items the page has.
     */
    private void resetMapData() {
        main_ui_map.clear(); map_key_tag.clear();
        // 词汇的map数据  以及 key到TAG的映射
        for (int i = 0; i < grid; i++) {
            map_key_tag.put("word"+(i+1), BTN_WORD1+i);
        }
        // pre  和 next
        map_key_tag.put("pre", TAG_ITEM_PRE); map_key_tag.put("next", TAG_ITEM_NEXT);

        ArrayList<Integer> pre_dirs = new ArrayList<Integer>();
        // From pre, up and left both go to the last word of the page, right goes to next, down
        // stays.
        pre_dirs.add(BTN_WORD1+pageVocDatas.size()-1);        // up
        pre_dirs.add(TAG_ITEM_NEXT); pre_dirs.add(-1);        // right down
        pre_dirs.add(BTN_WORD1+pageVocDatas.size()-1);      // left
        main_ui_map.put("pre", pre_dirs);

        ArrayList<Integer> next_dirs = new ArrayList<Integer>();
        // From next, up goes to the last word and left to pre; right and down stay.
        next_dirs.add(BTN_WORD1+pageVocDatas.size()-1);     // up
        next_dirs.add(-1); next_dirs.add(-1);   // right down
        next_dirs.add(TAG_ITEM_PRE);    // left
        main_ui_map.put("next", next_dirs);

        // With grid 15 and col_len 3, word5 (i=4) is on no edge: up word2 (32), right word6 (36),
        // down word8 (38), left word4 (34).
        for (int i = 0; i < grid; i++) {
            // isColMin holds for the first col_len items, isColMax for the last col_len items,
            // isRowMin for the first column, isRowMax for the last column.
            boolean isColMin = ((i+1) < col_len+1);
            boolean isColMax = ((i+1) > grid-col_len);
            boolean isRowMin = ((i+1)%col_len == 1);
            boolean isRowMax = ((i+1)%col_len == 0);

            // The last item goes right to pre unless it ends a row: with grid 14, word14 is in the
            // middle column and goes to pre; with grid 15, word15 is in the last column and gets
            // -1.
            ArrayList<Integer> dirs = new ArrayList<Integer>();
            // up
            if(isColMin) dirs.add(-1);
            else dirs.add(BTN_WORD1+i-col_len);
            // right
            if(isRowMax) dirs.add(-1);
            else if(i+1==grid) dirs.add(TAG_ITEM_PRE);
            else dirs.add(BTN_WORD1+i+1);
            // down
            if(isColMax) {
                // Bottom items go down to pre. As grid equals pageVocDatas.size() after
                // loadVocJson, i+1 > grid-3 also gives i+1 >= size-3; with 15 items, words 13 to
                // 15 go to pre.
                if(i+1>=pageVocDatas.size()-3 && i+1<=pageVocDatas.size()) dirs.add(TAG_ITEM_PRE);
            } else dirs.add(BTN_WORD1+i+col_len);
            // left
            if(isRowMin) dirs.add(-1);
            else dirs.add(BTN_WORD1+i-1);

            main_ui_map.put("word"+(i+1), dirs);
        }

    }

    public void onViewCreated() {
        super.onViewCreated();
    }

    private void startWhenBitmapsReady() {
        addSprite("bg3", TAG_BG, 0, 0, false);
        addClipSprite("banner_vo.png", TAG_ITEM_1, 1160, 40, true);
        addClipSprite("ratebg.png", TAG_ITEM_2, 650, 40, true);
        addClipSprite("vobg.png", TAG_ITEM_3, 640, 407, true);
        addClipSprite("but_pre.png", TAG_ITEM_PRE, 348, 618, true);
        addClipSprite("but_next.png", TAG_ITEM_NEXT, 483, 618, true);
    }

    /**
     * Item i is drawn at x 236+(i%3)*180, y 208+(i/3)*80, so i=4 lands at (416, 288). Items whose
     * lesson pack is not readable are drawn at half opacity.
     */
    private void setVocUI() {
        for (int i = 0; i < pageVocDatas.size(); i++) {
            Voc voc = pageVocDatas.get(i);
            int unit = voc.getUnit(), lesson = voc.getClassNo();
            int order = voc.getOrder(); String filename = "vo_k" + unit + "_" + (lesson) + "_" + order + ".png";

            Log.i(TAG, "add " + filename);
            Sprite item = addSprite(filename, BTN_WORD1+i, 236+(i%3)*180, 208+(i/3)*80, true);
            if(!PackData.canReadPack[((unit-1)*15)+lesson-1]) item.alpha = 0.5f;
        }

        // 初始化进度条状态
        // The bar is built once: 500 is its first tag, where PRG_ITEM starts.
        if(learn_word>0 && getSpriteByTag(500)==null) {
            // 7 learned of 30 gives 700/30 = 23.33, rounded to 23.
            int learn = Math.round(((learn_word*100)/(float)max_word));
            String learnStr = String.valueOf(learn);
            // One digit image per character, 27 pixels apart from x 950, then the percent sign:
            // for 23, rate2 at 950, rate3 at 977, rate at 1004.
            for (int i = 0; i < learnStr.length(); i++) {
                addClipSprite("rate"+learnStr.substring(i, i+1)+".png", PRG_ITEM++, 950+i*27,  40, true);
            }
            addClipSprite("rate.png", PRG_ITEM++, 950+learnStr.length()*27, 40, true);
            addClipSprite("ratecolor1.png", PRG_ITEM++, 500, 40, true);

            // The percentage scaled by 4.1/5 gives the count of 5-pixel segments from x 504: 23
            // gives round(18.86) = 19, and 100 gives 82 ending at 909.
            learn = Math.round(learn*4.1f/5f);
            for (int i = 0; i < learn; i++) {
                addClipSprite("ratecolor2.png", PRG_ITEM++, 504+i*5,  40,  true);
            }
            // The end cap at 915 is added only when every word is learned.
            if(learn_word==max_word)addClipSprite("ratecolor3.png", PRG_ITEM++, 915,  40, true);
        }
    }

    /**
     * Words from lessons without a readable pack stay silent. A loaded sound plays at once;
     * otherwise it is loaded from the app's k<unit> folder and played from the load callback, and
     * a load error shows as a toast.
     */
    private void playWordSound(int unit, int lesson, int order) {
        final String fileName = "qa_k"+unit+"_"+lesson+"_"+order+".mp3";

        if(!PackData.canReadPack[((unit-1)*15)+lesson-1]) {
            Log.d(TAG, "未下载该课程包");
            return;
        }

        if(audioMediaPlayer.isLoadedSound(fileName)) {
            audioMediaPlayer.playSound(fileName);
        } else {
            String k2Path = context.getFilesDir()+"/k"+unit;
            audioMediaPlayer.loadPlaySoundFromStorage(context, fileName, k2Path, new AudioMediaPlayer.AudioMediaCallback() {
                public void onSoundLoadFinish() {
                    super.onSoundLoadFinish();
                    audioMediaPlayer.playSound(fileName);
                }
                public void onSoundLoadErr(String msg) {
                    super.onSoundLoadErr(msg);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * processDirectKeyDown calls this with false on the old key, then true on the new one.
     * Unfocusing sets focus_key to empty and the next true call sets it again.
     */
    public void setItemFocus(String key, boolean focus) {
        if(focus) this.focus_key = key;
        else this.focus_key = "";

        // key must be in map_key_tag; its tag finds the sprite to redraw.
        int tag = map_key_tag.get(key);
        Sprite item = getSpriteByTag(tag);

        // 如果是word1~word15 需要把鬼点亮
        for (int i = 0; i < grid; i++) {
            if(key.equals("word"+(i+1))) {
                curVoc = pageVocDatas.get(i);
                int unit = curVoc.getUnit();
                int lesson = curVoc.getClassNo();
                int order = curVoc.getOrder();

                String replaceFileName;
                if(focus) replaceFileName = "vo_k"+unit+"_"+lesson+"_"+order+"on.png";
                else  replaceFileName = "vo_k"+unit+"_"+lesson+"_"+order+".png";

                // 总页面的png
                String filename = "voc_k"+unit+"_"+lesson+"_"+order+".png"; // voc_k1_1_1.png
                // The large picture is created on the first word focus and replaced afterwards. It
                // changes on unfocus too, so moving from a word to pre or next keeps that word's
                // picture.
                Sprite dogItem = getSpriteByTag(PIC_DOG);
                if(dogItem==null) {
                    addSprite(filename, PIC_DOG, 993, 405, true);
                } else {
                    replaceSprite(filename, dogItem);
                }

                if(item!=null) replaceSprite(replaceFileName, item);
                break;
            }
        }

        // Buttons are ClipSprites, so their image is swapped by clip from clipsSet, not by
        // replaceSprite.
        if(key.equals("next")) {
            String replaceFileName;
            if(focus) replaceFileName = "but_next_on.png";
            else replaceFileName = "but_next.png";
            if(item!=null) ((ClipSprite)item).replaceClip(clipsSet.get(replaceFileName));
        } else if(key.equals("pre")) {
            String replaceFileName;
            if(focus) replaceFileName = "but_pre_on.png";
            else replaceFileName = "but_pre.png";
            if(item!=null) ((ClipSprite)item).replaceClip(clipsSet.get(replaceFileName));
        }

    }

    // 方向键按下的处理
    private void processDirectKeyDown(int keyCode) {
        Log.i(TAG, "direct:" + keyCode);
        // Index 0 (up) is the default, so DPAD_UP needs no branch.
        int index = 0;
        /*
            0  上
            1  右
            2  下
            3  左
         */
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            index = 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            index = 3;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            index = 2;
        }

        ArrayList<Integer> map_data = current_map.get(focus_key);
        int vk = map_data.get(index);            // 获取到下一个入口
        if(vk==-1) return;              // 代表当前按键按下后该方向默认不会有变化

        String vk_key;
        // The target tag is turned back into its key through map_key_tag, then focus moves from
        // the old key to it.
        if (current_map == main_ui_map) {
            setItemFocus(focus_key, false);
            vk_key = getMapIntegerKey(map_key_tag, vk);
            setItemFocus(vk_key, true);
        }
    }

    // enter
    private void processEnter() {

        // Pre on page 1 and next on max_page do nothing; otherwise unloadVocRes switches page and
        // blocks keys until the new page is ready.
        if (current_map == main_ui_map) {
            if (focus_key.equals("pre")) {  // 按下了pre按钮
                if(page==1) return;
                unloadVocRes(page-1);
            }else if (focus_key.equals("next")) {
                if(page>=max_page) return;
                unloadVocRes(page+1);
            } else {    // 按下了具体条目
                if(focus_key.contains("word")) {
                    // The focused wordN key picks item N-1 of the current page.
                    for (int i = 0; i < grid; i++) {
                        if(focus_key.equals("word"+(i+1))) {
                            curVoc = pageVocDatas.get(i);
                            playWordSound(curVoc.getUnit(), curVoc.getClassNo(), curVoc.getOrder());
                            return;
                        }
                    }
                }
            }
        }

    }

    // 处理按键事件，用于ui管理
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        // Keys are consumed without effect while a sprite action runs, a download is pending or a
        // page is loading.
        if(actionManager.isActionRunning()) {
            Log.i(TAG, "it is sprite action running");
            return true;
        }
        if(thread_processing) return true;

        if (status == STATUS_GAME_STARTED) {

            // Presses within 200 ms of the last accepted one are dropped; keydown_time moves only
            // on accepted presses, so a held key acts at most about five times a second.
            long _time = System.currentTimeMillis();
            if (_time - keydown_time <= 200) {
                return true;
            }
            keydown_time = _time;

            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                processEnter();
                return true;
            } else if ( keyCode == KeyEvent.KEYCODE_DPAD_UP ) {
                processDirectKeyDown(keyCode);
                return true;
            } else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) {
                processDirectKeyDown(keyCode);
                return true;
            } else if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) {
                processDirectKeyDown(keyCode);
                return true;
            } else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) {
                processDirectKeyDown(keyCode);
                return true;
            }
        } else if ( status == STATUS_GAME_OVER ) {
            // In STATUS_GAME_OVER, Enter closes the activity.
            if( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
                ((Activity)context).finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * msg.what 0 means the config arrived; other values carry an error text in msg.obj that is
     * shown as a toast.
     */
    public void configDownload() {
        thread_processing = true;

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0) {
                    thread_processing = false;

                    // 获取版本号
                    ArrayList<Version> versionDatas = Global.parseVersionData(context.getFilesDir()+"/ver_config.json");
                    Version pv = null;
                    for (int i = 0; i < versionDatas.size(); i++) {
                        pv = versionDatas.get(i);
                        if(pv.getConfigName().equals("voc")) {
                            Log.i(TAG, "latest voc version = " + pv.getVersionCode());
                            max_page = pv.getMaxPage();
                            break;
                        }
                    }
                    // With no stored voc_version the default -1 is compared, so a first run
                    // downloads the pack; a matching version reuses the pack already on disk.
                    if(SharedDataUtil.getIntValue(context, "voc_version", -1)!=pv.getVersionCode()) {
                        VocPackDownload(pv.getVersionCode());
                    } else {
                        thread_processing = false;
                        loadVocJson();
                    }
                } else {
                    thread_processing = false;
                    Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();

                }
            }
        };

        String ver_save_path = context.getFilesDir()+"/ver_config.json";
        Async_download async_download = new Async_download((VocActivity)context, ver_save_path, "", true, handler);
        // When prepare_download fails no request is made, and the toast reports a failed download
        // because free space is under 50MB.
        if(async_download.prepare_download()) {
            async_download.execute(PackData.ver_config_url);
        } else {
            thread_processing = false;
            Toast.makeText(context, "下载失败 本机容量不足50MB", Toast.LENGTH_SHORT).show();
        }
    }


    // 下载语音词汇包
    private void VocPackDownload(final int voc_version) {
        // The zip is saved as voc_data.zip with the voc folder as the second path. The version is
        // stored only on success, so after a failure the next configDownload downloads again.
        thread_processing = true;

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0) {
                    // 下载义务解压
                    thread_processing = false;
                    SharedDataUtil.setIntValue(context, "voc_version", voc_version);

                    thread_processing = false;
                    // Loads the current page from the new pack; its loader clears
                    // thread_processing again once the page is built.
                    loadVocJson();

                } else {
                    thread_processing = false;
                    Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
                }
            }
        };

        String save_path = context.getFilesDir()+"/voc_data.zip";
        Async_download async_download = new Async_download((VocActivity)context, save_path, context.getFilesDir().toString()+"/voc/", true, handler);
        if(async_download.prepare_download()) {
            async_download.execute(PackData.voc_data_url);
        } else {
            thread_processing = false;
            Toast.makeText(context, "下载失败 本机容量不足50MB", Toast.LENGTH_SHORT).show();
        }

    }


}
