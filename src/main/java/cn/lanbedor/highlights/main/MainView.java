/*
 * Draws a home menu of sprites and moves a highlight between its items with the arrow keys. start
 * fills a neighbour table (main_ui_map) and a name-to-tag table (map_key_tag) before adding the
 * sprites, and onViewCreated then puts the first highlight on k1. onKeyDown drops repeated presses
 * and sends arrows to processDirectKeyDown, which finds the next item through both tables and
 * moves the highlight with two setItemFocus calls. Enter goes to processEnter, which starts the
 * activity for the focused item. The public updateUserData sets islogin, swaps the login button
 * art and adds name, id and avatar sprites.
 */
package cn.lanbedor.highlights.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.base.sprite.TextSprite;
import cn.lanbedor.highlights.bean.User;
import cn.lanbedor.highlights.constant.Constants;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.download.Async_download;
import cn.lanbedor.highlights.login.LoginActivity;
import cn.lanbedor.highlights.mixlesson.MixLessonActivity;
import cn.lanbedor.highlights.pay.PayActivity;
import cn.lanbedor.highlights.util.SharedDataUtil;
import cn.lanbedor.highlights.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainView extends SpriteView {
    /**
     * Tags for sprites that never take focus; startWhenBitmapsReady adds the MI sprite only when
     * the platform is "ipvm".
     */
    final int MI = 800;
    final int DOG = 799;

    /**
     * Tags of the sprites updateUserData creates, so a later call can find and remove them by tag.
     */
    final int TEXT_NICK = 300;
    final int TEXT_CREATEID = 301;
    final int PIC_LOGIN_TX = 302;

    /**
     * Tags of the focusable items; map_key_tag maps each string key to one of these, and the
     * neighbour lists in main_ui_map hold these tags.
     */
    final int BTN_LOGIN = 31;
    final int BTN_K1 = 32;
    final int BTN_K2 = 33;
    final int BTN_VOC = 34;
    final int BTN_EXC = 35;
    final int BTN_DG = 36;

    Map<String, ArrayList<Integer>> main_ui_map;
    /**
     * Table that processDirectKeyDown and processEnter read; only main_ui_map is ever assigned,
     * and both methods act only while current_map is main_ui_map.
     */
    Map<String, ArrayList<Integer>> current_map;
    Map<String,Integer> map_key_tag;
    /**
     * Key of the highlighted item, or "" after setItemFocus(key, false); processDirectKeyDown uses
     * it to look up neighbours.
     */
    String focus_key;
    int dialog_focus_key;
    /**
     * Set to 1 by updateUserData; it makes setItemFocus pick the "idchange" art instead of the
     * "login" art for the login button.
     */
    int islogin;
    public MainView(Context context) {
        super(context);
        // Both maps are created empty here and filled by initMapData when start runs.
        main_ui_map = new HashMap<>();
        map_key_tag = new HashMap<>();
    }

    /**
     * Order matters: the tables must be filled before any key event can look up focus_key, and
     * islogin is reset so the login button starts with the logged-out art.
     */
    public void start() {
        super.start();
        islogin =0;
        initMapData();
        current_map = main_ui_map;
        startWhenBitmapsReady();
        this.setFocusableInTouchMode(true);
    }

    /**
     * Fills map_key_tag and main_ui_map; calling it again only overwrites the same entries.
     * Example: the "login" list is [-1, BTN_K1, BTN_K1, -1], so up and left do nothing while right
     * and down both move to k1.
     */
    private void initMapData(){
        map_key_tag.put("login",BTN_LOGIN);
        map_key_tag.put("k1",BTN_K1);
        map_key_tag.put("k2",BTN_K2);
        map_key_tag.put("voc",BTN_VOC);
        map_key_tag.put("exc",BTN_EXC);
        map_key_tag.put("dg",BTN_DG);
        // neighbour tags per item, in order up, right, down, left (-1 = none)
        ArrayList<Integer> loginlist = new ArrayList<>();
        loginlist.add(-1);
        loginlist.add(BTN_K1);
        loginlist.add(BTN_K1);
        loginlist.add(-1);
        main_ui_map.put("login", loginlist);

        ArrayList<Integer> dglist = new ArrayList<>();
        dglist.add(BTN_K1);
        dglist.add(BTN_K1);
        dglist.add(BTN_K1);
        dglist.add(-1);
        main_ui_map.put("dg", dglist);

        ArrayList<Integer> k1list = new ArrayList<>();
        k1list.add(BTN_LOGIN);
        k1list.add(BTN_K2);
        k1list.add(BTN_DG);
        k1list.add(BTN_DG);
        main_ui_map.put("k1", k1list);

        ArrayList<Integer> k2list = new ArrayList<>();
        k2list.add(BTN_LOGIN);
        k2list.add(BTN_VOC);
        k2list.add(-1);
        k2list.add(BTN_K1);
        main_ui_map.put("k2",k2list);

        ArrayList<Integer> voclist = new ArrayList<>();
        voclist.add(BTN_LOGIN);
        voclist.add(-1);
        voclist.add(BTN_EXC);
        voclist.add(BTN_K2);
        main_ui_map.put("voc",voclist);

        ArrayList<Integer> exclist = new ArrayList<>();
        exclist.add(BTN_VOC);
        exclist.add(-1);
        exclist.add(-1);
        exclist.add(BTN_K2);
        main_ui_map.put("exc",exclist);
    }
    /**
     * Focus is set here rather than in start, so the initial highlight is applied when the view is
     * created.
     */
    public void onViewCreated() {
        super.onViewCreated();
        setItemFocus("k1",true);
    }

    private void startWhenBitmapsReady() {
        // STATUS_GAME_STARTED turns on menu key handling in onKeyDown.
        status = STATUS_GAME_STARTED;
        addSprite("main_bg", 0, 0, false);
        // The MI sprite is added only on the "ipvm" platform; the DOG sprite and the buttons are
        // added on every platform.
        if (Constants.platform.equals("ipvm"))addSprite("xiaomiyysd_02",MI,1186,612,true);
        addSprite("spotindex",DOG,1091,497,true);
        addClipSprite("button_login.png", BTN_LOGIN, 450, 38, true);
        addSprite("button_indexbuy",BTN_DG,85,600,true);
        addClipSprite("cover_k1.png", BTN_K1, 356, 386, true);
        addClipSprite("cover_k2.png", BTN_K2, 750, 386, true);
        addClipSprite("button_vo.png", BTN_VOC, 1119, 160, true);
        addClipSprite("button_ex.png", BTN_EXC, 1119, 260, true);
    }

    /**
     * Records or clears focus_key, then redraws the item's sprite in its focused or normal look;
     * it does nothing visible when the sprite for that tag is not found.
     */
    public void setItemFocus(String key,boolean haveFocus){
        if (haveFocus){
            focus_key = key;
        }else {
            focus_key = "";
        }
        // The dg sprite is added with addSprite, not as a clip, so its look is changed by removing
        // it and adding the "_on" image under the same tag.
        if (key.equals("dg")){
            Sprite dg = getSpriteByTag(map_key_tag.get(key));
            if (dg!=null){
                removeSprite(dg);
                if (haveFocus){
                    this.addSprite("button_indexbuy_on",BTN_DG,85,600,true);
                }else {
                    this.addSprite("button_indexbuy",BTN_DG,85,600,true);
                }
            }
        }else if (key.equals("login")){
            Sprite login = getSpriteByTag(map_key_tag.get(key));
            if (login!=null){
                if (haveFocus){
                    // After updateUserData has run, the login button shows the "idchange" art, in
                    // focused and unfocused variants.
                    if (islogin==1){
                        ((ClipSprite)login).replaceClip(clipsSet.get("button_idchange_on.png"));
                    }else {
                        ((ClipSprite)login).replaceClip(clipsSet.get("button_login_on.png"));
                    }
                }else {
                    if (islogin==1){
                        ((ClipSprite)login).replaceClip(clipsSet.get("button_idchange.png"));
                    }else {
                        ((ClipSprite)login).replaceClip(clipsSet.get("button_login.png"));
                    }
                }
            }
        }else if (key.equals("k1")){
            Sprite k1 = getSpriteByTag(map_key_tag.get(key));
            if (k1!=null){
                if (haveFocus){
                    // k1 and k2 show focus by scaling to 1.08 and return to 1.0 when focus leaves.
                    k1.scale(1.08f);
                }else {
                    k1.scale(1.0f);
                }
            }
        }else if (key.equals("k2")){
            Sprite k2 = getSpriteByTag(map_key_tag.get(key));
            if (k2!=null){
                if (haveFocus){
                    k2.scale(1.08f);
                }else {
                    k2.scale(1.0f);
                }
            }
        }else if (key.equals("voc")){
            Sprite voc = getSpriteByTag(map_key_tag.get(key));
            if (voc!=null){
                if (haveFocus){
                    ((ClipSprite)voc).replaceClip(clipsSet.get("button_vo_on.png"));
                }else {
                    ((ClipSprite)voc).replaceClip(clipsSet.get("button_vo.png"));
                }
            }
        }else if (key.equals("exc")){
            Sprite exc = getSpriteByTag(map_key_tag.get(key));
            if (exc!=null){
                if (haveFocus){
                    ((ClipSprite)exc).replaceClip(clipsSet.get("button_ex_on.png"));
                }else {
                    ((ClipSprite)exc).replaceClip(clipsSet.get("button_ex.png"));
                }
            }
        }
    }

    /**
     * Turns an arrow key into an index into the focused item's neighbour list and moves the
     * highlight to that neighbour, or stays put when the entry is -1.
     */
    private void processDirectKeyDown(int key) {
        Log.i(TAG, "direct:"+key);
        // Index 0 is "up", so KEYCODE_DPAD_UP uses this default.
        int pos = 0;
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            pos = 1;
        } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            pos = 3;
        } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            pos = 2;
        }
        // Example: focus on "k1" and RIGHT gives pos 1, the "k1" list yields BTN_K2 (33), and
        // getMapIntegerKey turns 33 back into "k2".
        int dir = current_map.get(focus_key).get(pos);
        if (dir==-1)return;
        if (current_map==main_ui_map){
            // The old item is unfocused first, because that call clears focus_key; the next call
            // then sets focus_key to the new key.
            this.setItemFocus(focus_key,false);
            this.setItemFocus(getMapIntegerKey(map_key_tag,dir),true);
        }
    }

    /**
     * Starts the screen for focus_key; every launch adds FLAG_ACTIVITY_NO_USER_ACTION.
     */
    private void processEnter(){
        if (current_map==main_ui_map){
            if (focus_key.equals("k1")){
                // recent_grid is stored as 1 before each CatActivity launch; the second argument
                // to newIntent is the item number.
                SharedDataUtil.setIntValue(context, "recent_grid", 1);
                Intent intent = new Intent(CatActivity.newIntent(context,1));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }else if (focus_key.equals("k2")){
                SharedDataUtil.setIntValue(context, "recent_grid", 1);
                Intent intent = new Intent(CatActivity.newIntent(context,2));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }else if (focus_key.equals("k3")){
                SharedDataUtil.setIntValue(context, "recent_grid", 1);
                Intent intent = new Intent(CatActivity.newIntent(context,3));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }else if (focus_key.equals("k4")){
                SharedDataUtil.setIntValue(context, "recent_grid", 1);
                Intent intent = new Intent(CatActivity.newIntent(context,4));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }else if (focus_key.equals("dg")){
                // With no stored session, dg opens LoginActivity instead of PayActivity.
                String session = SharedDataUtil.getSession(context);
                if (session==null||session.length()<1){
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(intent);
                }else {
                    Intent intent = new Intent(context, PayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(intent);
                }
            }else if (focus_key.equals("voc")){
                Intent intent = new Intent(VocActivity.newIntent(context,1));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }else if (focus_key.equals("login")){
                Intent intent = new Intent(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }else if (focus_key.equals("exc")){
                // Counts readable packs. Five or more unlock the mixed lesson.
                int count = 0;
                for (int i = 0; i<PackData.packCount; i++){
                    if (PackData.canReadPack[i]){
                        count++;
                    }
                }
                if (count>=5){
                    Intent intent = new Intent(context, MixLessonActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(intent);
                }else {
                    Toast.makeText(context,"需完成5个课程才能开启",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Time of the last accepted key press, used to drop presses that come within 200 ms of it.
     */
    private long keydown_time = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Keys are swallowed while a sprite action is running, so focus cannot move during an
        // animation.
        if (actionManager.isActionRunning()) {
            Log.i(TAG, "it is sprite action running");
            return true;
        }
        if (status == STATUS_GAME_STARTED) {
            long tmp = System.currentTimeMillis();
            // Example: presses at 1000 and 1150 ms give a gap of 150, so the second is dropped;
            // one at 1250 gives 250 and is handled. keydown_time changes only on accepted presses.
            if (tmp - keydown_time <= 200) {
                return true;
            }
            keydown_time = tmp;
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
            if (keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
                ((Activity)context).finish();
            }
        }
        // Keys not handled above, such as Back, fall through to the base class.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the view as logged in and shows the user's name, createid and avatar; an empty
     * createid logs out pack data instead.
     */
    public void updateUserData(User usr,String createid){
        islogin = 1;
        // map_key_tag is filled only in start, so the login button art is swapped only once the
        // view has started; islogin is still set, so later focus changes use the "idchange" art.
        if (map_key_tag!=null&&map_key_tag.size()>0) {
            Sprite login = getSpriteByTag(BTN_LOGIN);
            if (login != null) {
                // The button keeps its highlight when it already has focus, so the focused
                // "idchange" frame is chosen.
                if (focus_key!=null&&focus_key.equals("login")) {
                    ((ClipSprite) login).replaceClip(clipsSet.get("button_idchange_on.png"));
                } else {
                    ((ClipSprite) login).replaceClip(clipsSet.get("button_idchange.png"));
                }
            }
        }
        if (usr == null) {
            Log.d(TAG, "usr null");
        }else {
            if (TextUtils.isEmpty(usr.getNickname())) {
                Log.d(TAG, "Nickname null");
            }
        }
        if (TextUtils.isEmpty(createid)){
            Log.d(TAG, "createId Empty");
            // An empty createid clears pack data through PackData.logoutData, and no name, id or
            // avatar sprites are added.
            PackData.logoutData(getContext());
        }else {
            // A null user or an empty nickname falls back to a fixed default name.
            TextSprite textSprite = addTextSprite(usr!=null&&!TextUtils.isEmpty(usr.getNickname()) ? usr.getNickname() : "微信用户"
                    , TEXT_NICK, 1090, 38, false, 16, 200);
            if (usr != null && usr.getSex().equals("1")) {
                textSprite.fontColor = Color.parseColor("#ffffff");
            } else {
                textSprite.fontColor = Color.parseColor("#ffffff");
            }
            TextSprite textCI = addTextSprite(createid + "（已登录）",TEXT_CREATEID,548,38,false,16,320);
            textCI.fontColor = Color.parseColor("#ffffff");
            if (usr!=null&&!TextUtils.isEmpty(usr.getHeadimgurl())){
                // The avatar file is named by the hash of its URL, so the same URL maps to the
                // same cached file in pack_storage.
                final String txfn = "tx_"+usr.getHeadimgurl().hashCode();
                String txp = PackData.pack_storage+"/"+txfn;
                if (StorageUtil.isFileExist(txp)){
                    // The old avatar sprite and bitmap are removed first, so repeated calls leave
                    // one avatar under PIC_LOGIN_TX and the "dltx" key.
                    removeSpriteByTag(PIC_LOGIN_TX);
                    removeBitmapByKey("dltx");
                    HashMap<String, String> imgs = new HashMap<>();
                    imgs.put("dltx", txfn);
                    loadSingleImagesFromStorage(imgs, PackData.pack_storage, false, false);
                    addCircleSprite("dltx", PIC_LOGIN_TX, 1230, 38, 38, 38, true, 2);
                }else {
                    // When the file is not cached it is downloaded to txp; the handler treats what
                    // == 0 as success and then runs the same load-and-add steps as the cached
                    // branch.
                    new Async_download((Activity)context,txp, null, false, new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what== 0){
                                Log.d(TAG,"头像下载成功:"+txfn);
                                removeSpriteByTag(PIC_LOGIN_TX);
                                removeBitmapByKey("dltx");
                                HashMap<String,String> imgs = new HashMap<>();
                                imgs.put("dltx",txfn);
                                loadSingleImagesFromStorage(imgs,PackData.pack_storage,false,false);
                                addCircleSprite("dltx",PIC_LOGIN_TX,1230,38,38,38,true,2);
                            }
                        }
                    }).execute(usr.getHeadimgurl());
                }
            }
        }
    }
}
