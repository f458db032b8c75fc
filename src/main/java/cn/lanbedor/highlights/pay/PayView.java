/*
 * Draws a purchase screen of sprite buttons for items 610, 611 and 612, with price digits drawn as
 * image sprites, and moves focus among them with the D-pad using per-key neighbour tables. start
 * builds the tables and fetches the user's buy list; only when that succeeds are the buttons and
 * prices drawn and ui_ready set. Enter on a button checks payConfs and the bought flags, shows a
 * loading overlay, requests an order id over HTTP and hands it to PayUtils. PayUtils callbacks
 * either show a QR code with a confirm dialog, or set openbstsdk so startBstPaySDKUI can show the
 * dialog later. Confirming, closing or a reported success runs checkPayResult, which waits five
 * seconds, refreshes the buy list, redraws and finishes the Activity. The flags cankeydown,
 * ispaying, diaglocheck and ischeerzpay gate key input across these asynchronous steps, and
 * current_map switches between the main and dialog tables.
 */
package cn.lanbedor.highlights.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.bean.PayConf;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.download.Async_download;
import cn.lanbedor.highlights.pay.sp.DangbeiPay;
import cn.lanbedor.highlights.util.OkhttpUtils.OkHttpUtils;
import cn.lanbedor.highlights.util.OkhttpUtils.callback.StringCallback;
import cn.lanbedor.highlights.util.ServerDataInterfaceUtil;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Sprite-based view; the base SpriteView supplies sprites, clipsSet, status and actionManager, and
 * this class adds the buy buttons, focus handling and the pay flow.
 */
public class PayView extends SpriteView {
    String TAG = PayView.class.getSimpleName();

    /**
     * Sprite tags. Each BTN_ value equals the item id used as a string key ("610" etc.), as
     * PayConf.getLid and PackData.getIsBuy use it, so one number serves as sprite tag, focus
     * target and item id.
     */
    final int DLG_BLACK = 1030;
    final int DLG_BTN_1 = 1033;
    final int DLG_BTN_2 = 1034;
    final int TAG_ALIPAY_BG = 1031;
    final int TAG_ALIPAY_QR = 1032;   //支付二维码
    final int BTN_610 = 610;
    final int BTN_611 = 611;
    final int BTN_612 = 612;
    /**
     * Price digit sprites take base plus digit index, so each price has its own block of ten tags,
     * for example 710 to 719 for item 611.
     */
    final int PRICE_0 = 700;
    final int PRICE_1 = 710;
    final int PRICE_2 = 720;
    RelativeLayout loadingLayout;
    TextView loadingText;
    ArrayList<PayConf> payConfs;
    ArrayList<PayConf> server_payConfs;
    /**
     * Becomes true only in the buy-list success branch of startWhenBitmapsReady; updateBuyUI
     * ignores input until then.
     */
    boolean ui_ready = false;

    /**
     * Points at either main_ui_map or dialog_map; focus_key must be a key of whichever map is
     * current, or processDirectKeyDown finds no neighbour list.
     */
    Map<String,ArrayList<Integer>> current_map;
    Map<String,ArrayList<Integer>> main_ui_map = new HashMap<String, ArrayList<Integer>>();
    Map<String,ArrayList<Integer>> dialog_map  = new HashMap<String, ArrayList<Integer>>();
    /**
     * Maps each focus key string to its sprite tag; processEnter and setItemFocus resolve the
     * focused sprite through it.
     */
    Map<String,Integer> map_key_tag = new HashMap<String, Integer>();
    String focus_key;
    String pre_focus_key;
    /**
     * Main-screen key saved when a pay dialog opens, so BACK can put focus back on the button that
     * started the purchase.
     */
    String pre_dlg_focus_key;
    /**
     * Input gates: cankeydown is cleared during network waits, diaglocheck marks an open pay
     * dialog, ispaying marks a payment in progress, and ischeerzpay lets keys through while the QR
     * dialog is up.
     */
    boolean cankeydown = true;
    boolean diaglocheck = false;
    boolean ispaying = false;
    boolean ischeerzpay = false;
    public boolean openbstsdk = false;

    int price610;
    int price611;
    int price612;

    boolean bought610 = false;
    boolean bought611 = false;
    boolean bought612 = false;

    /**
     * Time of the last accepted key in the started state, used to drop repeats within 200 ms.
     */
    long keydown_time = 0L;

    public PayView(Context context) {
        super(context);
    }


    public void setServer_payConfs(ArrayList<PayConf> server_payConfs) {
        this.server_payConfs = server_payConfs;
    }

    public boolean isUi_ready() {
        return ui_ready;
    }

    public boolean isCankeydown() {
        return cankeydown;
    }

    public void setCankeydown(boolean cankeydown) {
        this.cankeydown = cankeydown;
    }

    @Override
    public void start() {
        super.start();
        // Tables must exist before current_map is used and before the buy-list callback sets focus
        // on "610".
        initMapData();
        current_map = main_ui_map;
        // Asynchronous; buttons appear only when the buy list arrives.
        startWhenBitmapsReady();
        setFocusableInTouchMode(true);
    }

    private void initMapData() {
        map_key_tag.put("611",BTN_611);
        map_key_tag.put("612",BTN_612);
        map_key_tag.put("610",BTN_610);
        map_key_tag.put("dlg_1",DLG_BTN_1);
        map_key_tag.put("dlg_2",DLG_BTN_2);

        // Every neighbour list holds four tags in the order up, right, down, left, matching the
        // index chosen in processDirectKeyDown; -1 means the key does not move focus.
        ArrayList<Integer> array_1 = new ArrayList<Integer>();
        array_1.add(-1);               //up
        array_1.add(BTN_612);          //right
        array_1.add(BTN_610);          //down
        array_1.add(BTN_610);          //left
        main_ui_map.put("611",array_1);

        ArrayList<Integer> array_2 = new ArrayList<Integer>();
        array_2.add(-1);               //up
        array_2.add(BTN_610);          //right
        array_2.add(BTN_610);          //down
        array_2.add(BTN_611);          //left
        main_ui_map.put("612",array_2);

        ArrayList<Integer> array_3 = new ArrayList<Integer>();
        array_3.add(BTN_612);          //up
        array_3.add(BTN_611);          //right
        array_3.add(BTN_611);          //down
        array_3.add(BTN_612);          //left
        main_ui_map.put("610",array_3);

        // In the dialog, up, right and down on dlg_1 all go to dlg_2, and dlg_2 goes back to
        // dlg_1; left on dlg_1 and right on dlg_2 are blocked.
        ArrayList<Integer> dialog_1 = new ArrayList<Integer>();
        dialog_1.add(DLG_BTN_2);          //up
        dialog_1.add(DLG_BTN_2);          //right
        dialog_1.add(DLG_BTN_2);          //down
        dialog_1.add(-1);                 //left
        dialog_map.put("dlg_1",dialog_1);

        ArrayList<Integer> dialog_2 = new ArrayList<Integer>();
        dialog_2.add(DLG_BTN_1);         //up
        dialog_2.add(-1);                //right
        dialog_2.add(DLG_BTN_1);         //down
        dialog_2.add(DLG_BTN_1);         //left
        dialog_map.put("dlg_2",dialog_2);
    }



    private void startWhenBitmapsReady() {
        // Status is set right away, so onKeyDown accepts keys before the buy list has arrived.
        status = STATUS_GAME_STARTED;
        ServerDataInterfaceUtil.getUserBuyList(SharedDataUtil.getSession(context), context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 0 draws the screen; any other result leaves the buttons undrawn and
                // ui_ready false.
                if (msg.what == 0) {
                    // Assumes the buy-list call has filled PackData.buy_state with entries for
                    // 610, 611 and 612.
                    price610 = PackData.buy_state.get(610).getPrice();
                    price611 = PackData.buy_state.get(611).getPrice();
                    price612 = PackData.buy_state.get(612).getPrice();


                    bought610 = PackData.getIsBuy(context, 610);
                    bought611 = PackData.getIsBuy(context, 611);
                    bought612 = PackData.getIsBuy(context, 612);

                    setBuyUI();
                    // Called after setBuyUI so the 610 sprite exists when its focus image is
                    // swapped in.
                    setItemFocus("610",true);
                    // 更新可点击状态
                    ui_ready = true;
                }
            }
        });



    }

    void setBuyUI() {
        // Clears tags 610 through 730, which covers the three buttons and every price digit, so a
        // redraw after a purchase does not stack sprites.
        for(int i =BTN_610;i<=(PRICE_2+10);i++) {
           removeSpriteByTag(i);
        }
        if (!bought611) {
            addClipSprite("button_buys.png", BTN_611, 526, 390, true);
        }
        else{
            addClipSprite("button_buys_dis.png", BTN_611, 526, 390, true);
        }

        if (!bought612) {
            addClipSprite("button_buys.png", BTN_612, 744, 390, true);
        }
        else{
            addClipSprite("button_buys_dis.png", BTN_612, 744, 390, true);
        }

        // The 610 button keeps its active image only while none of the three items is bought;
        // setItemFocus and processEnter apply the same test.
        if (!bought611 && !bought612 && !bought610) {
            addClipSprite("button_buy.png", BTN_610, 1090, 508, true);
        }
        else{
            addClipSprite("button_buy_dis.png", BTN_610, 1090, 508, true);
        }

        // Each decimal digit becomes one sprite. For example, price611 = 25 gives "prices2.png" at
        // tag 710, x 459, and "prices5.png" at tag 711, x 473.
        String prices1  = String.valueOf(price611);
        for (int i = 0;i<prices1.length();i++) {
            addClipSprite("prices"+String.valueOf(prices1.charAt(i))+".png",i+PRICE_1,459+i*14,388,true);
        }

        String prices2 = String.valueOf(price612);
        for (int i = 0;i<prices2.length();i++) {
            addClipSprite("prices"+String.valueOf(prices2.charAt(i))+".png",i+PRICE_2,678+i*14,388,true);
        }

        String prices0 = String.valueOf(price610);
        for (int i = 0;i<prices0.length();i++) {
            // The 610 price uses the "price" image set with a 36 px step instead of 14 px, at its
            // own position.
            addClipSprite("price"+String.valueOf(prices0.charAt(i))+".png",i+PRICE_0,886+i*36,533,true);
        }
    }


    /**
     * Ignores calls before the UI is ready or with null; processEnter does nothing while payConfs
     * is still null.
     */
    void updateBuyUI(ArrayList<PayConf> payConfs) {
        if (!ui_ready) return;
        if (payConfs == null) return;

        this.payConfs = payConfs;
    }


    @Override
    public void onViewCreated() {
        super.onViewCreated();

        // Assumes the parent is a RelativeLayout holding the loading views; the loading helpers
        // need these fields set first.
        RelativeLayout parent = (RelativeLayout) getParent();
        loadingLayout = parent.findViewById(R.id.id_loadingLayout);
        loadingText = parent.findViewById(R.id.id_loadingText);
    }

    // 设置状态
    public void setItemFocus(String key,boolean isfocus){
        // A null key is ignored. Focusing swaps in the "_on" image; unfocusing restores the image
        // that matches the current bought flags.
        if (key == null) return;
        if (isfocus){
            focus_key = key;
        }
        else{
            // Only unfocus records the outgoing key.
            pre_focus_key = focus_key;
        };
        if (key.equals("610")) {
            // A missing sprite is skipped, so focusing a key whose sprite is not drawn only
            // updates focus_key.
            ClipSprite sprite = (ClipSprite) getSpriteByTag(map_key_tag.get(key));
            if (sprite != null) {
                if (isfocus)
                    sprite.replaceClip(clipsSet.get("button_buy_on.png"));
                else {
                    if (!bought611 && !bought612 && !bought610)
                        sprite.replaceClip(clipsSet.get("button_buy.png"));
                    else
                        sprite.replaceClip(clipsSet.get("button_buy_dis.png"));
                }
            }
        }
        else if (key.equals("611") || key.equals("612") || key.equals("613") || key.equals("614")) {
            ClipSprite sprite = (ClipSprite) getSpriteByTag(map_key_tag.get(key));
            if (sprite != null) {
                if (isfocus)
                    sprite.replaceClip(clipsSet.get("button_buys_on.png"));
                else {
                    if (key.equals("611")) {
                        if (!bought611)
                            sprite.replaceClip(clipsSet.get("button_buys.png"));
                        else
                            sprite.replaceClip(clipsSet.get("button_buys_dis.png"));
                    }
                    if (key.equals("612")) {
                        if (!bought612)
                            sprite.replaceClip(clipsSet.get("button_buys.png"));
                        else
                            sprite.replaceClip(clipsSet.get("button_buys_dis.png"));
                    }
                }
            }
        }
        else if (key.equals("dlg_1")) {
            ClipSprite sprite = (ClipSprite) getSpriteByTag(map_key_tag.get(key));
            if (sprite != null) {
                if (isfocus)
                    sprite.replaceClip(clipsSet.get("payok_on.png"));
                else
                    sprite.replaceClip(clipsSet.get("payok.png"));
            }
        }
        else if (key.equals("dlg_2")) {
            ClipSprite sprite = (ClipSprite) getSpriteByTag(map_key_tag.get(key));
            if (sprite != null) {
                if (isfocus)
                    sprite.replaceClip(clipsSet.get("payclose_on.png"));
                else
                    sprite.replaceClip(clipsSet.get("payclose.png"));
            }
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode,event);
        // During a payment outside the QR dialog, every key is consumed; the QR flow sets
        // ischeerzpay, so BACK and the dialog buttons stay usable there.
        if (!ischeerzpay && ispaying) return true;

        if (!cankeydown) {
            return true;
        }

        if (actionManager.isActionRunning()) {
            Log.i(TAG,"it is sprite action running");
            return true;
        }

        if (status == STATUS_GAME_STARTED) {
            long current_time = System.currentTimeMillis();
            // Debounce example: a key at t=1000 is accepted; one at t=1150 is dropped and
            // keydown_time stays 1000; one at t=1201 is accepted.
            if (current_time - keydown_time <= 200) {
                return true;
            }
            keydown_time = current_time;
            if(keyCode== KeyEvent.KEYCODE_ENTER||keyCode== KeyEvent.KEYCODE_DPAD_CENTER){
                processEnter();
                return true;
            }
            else if(keyCode== KeyEvent.KEYCODE_DPAD_UP){
                processDirectKeyDown(keyCode);
                return true;
            }
            else if(keyCode== KeyEvent.KEYCODE_DPAD_DOWN){
                processDirectKeyDown(keyCode);
                return true;
            }
            else if(keyCode== KeyEvent.KEYCODE_DPAD_LEFT){
                processDirectKeyDown(keyCode);
                return true;
            }
            else if(keyCode== KeyEvent.KEYCODE_DPAD_RIGHT){
                processDirectKeyDown(keyCode);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // BACK is consumed only while a pay dialog is open: it clears the pay flags,
                // removes the dialog and QR sprites, and restores the main table and the saved
                // focus.
                if (diaglocheck) {
                    diaglocheck = false;
                    ispaying = false;
                    ischeerzpay = false;
                    removeSpriteByTag(DLG_BLACK);
                    removeSpriteByTag(DLG_BTN_1);
                    removeSpriteByTag(DLG_BTN_2);
                    removeSpriteByTag(TAG_ALIPAY_BG);
                    removeSpriteByTag(TAG_ALIPAY_QR);
                    current_map = main_ui_map;
                    setItemFocus(pre_dlg_focus_key,true);
                    return true;
                }
            }
        }
        else if (status == STATUS_GAME_OVER) {
            // In the game-over state, Enter closes the hosting Activity, which must be an Activity
            // context.
            if(keyCode== KeyEvent.KEYCODE_ENTER|| keyCode== KeyEvent.KEYCODE_DPAD_CENTER){
                ((Activity)context).finish();
            }
        }

        return super.onKeyDown(keyCode,event);

    }

    private void processDirectKeyDown(int keyCode) {
        Log.i(TAG,"direct:"+keyCode);
        // Index 0 (up) is the default, so only the four D-pad codes reach this method.
        int index = 0;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            index = 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            index = 3;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            index = 2;
        }

        // Example: focus "610" with up pressed gives index 0, array_3 yields BTN_612, and focus
        // moves to "612".
        ArrayList<Integer> array = current_map.get(focus_key);
        int next_tag = array.get(index);
        if (next_tag == -1) return;

        // Unfocus goes before focus so the old button gets its normal image back before focus_key
        // changes.
        setItemFocus(focus_key,false);
        setItemFocus(getMapIntegerKey(map_key_tag,next_tag),true);
    }

    private void processEnter() {
        // focus_key must be a key of map_key_tag; unboxing a missing entry would throw.
        int focus_tag = map_key_tag.get(focus_key);

        if (payConfs == null) return;
        boolean canPay = true;

        // The first PayConf whose lid matches decides; with no match, canPay stays true.
        for(int i = 0;i<payConfs.size();i++) {
            PayConf conf = payConfs.get(i);
            if (focus_tag == conf.getLid()) {
                canPay = conf.isOpen_pay();
                break;
            }
        }

        if (!canPay) {
            Toast.makeText(context,"该项目暂未开放购买",Toast.LENGTH_LONG).show();
            return;
        }

        // Covers tags 610 through 614; the dialog tags 1033 and 1034 fall to the next branch.
        if (focus_tag >= BTN_610 && focus_tag <= (BTN_612+2)) {
            if (ispaying) return;
            if (focus_tag == BTN_610) {
                if (bought611 || bought612 || bought610) {
                    Toast toast = Toast.makeText(context,"购买单品后，无法订购合集",Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            else{
                // Single items re-read the purchase state from PackData, while 610 uses the cached
                // flags.
                if (PackData.getIsBuy(context, focus_tag)) {
                    Toast toast = Toast.makeText(context,"本项已开通",Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            showBuyUI(focus_tag);
        }
        else if (focus_tag == DLG_BTN_1 || focus_tag == DLG_BTN_2) {
            checkPayResult(false);
        }
    }

    // 显示支付系统
    private void showBuyUI(int lid) {
        if (ispaying) return;
        showLoadingWithMessage("正在启动支付系统");
        String session = SharedDataUtil.getSession(context);
        // Keys stay blocked until the order request ends; each error path below turns them back
        // on.
        cankeydown = false;
        createOrder(session,lid);
    }


    public void createOrder(String session, final int lid) {
        // The order request carries the session and the item id as query parameters.
        final String createOrderUrl = "http://pay-api.example/apiv3.aspx?func=15&se=" + session + "&lid=";
        String getOrderUrl = createOrderUrl + lid;
        OkHttpUtils
                .get()
                .url(getOrderUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        showErrorWithMessage("获取订单失败");
                        cankeydown = true;
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // 获取到的response 如果出错 会显示 err:提示错误:session过期等
                            if (TextUtils.isEmpty(response)) {
                                showErrorWithMessage("获取订单失败");
                                cankeydown = true;
                            } else if (response.split(":")[0].equals("err")) {
                                if (response.split(":")[1].equals("DUP")) {
                                    showErrorWithMessage("无需重复订购");
                                } else if (response.split(":")[1].equals("miss para")) {
                                    showErrorWithMessage("登录已过时，需要重新登录");
                                } else if (response.contains("session")) {
                                    // session过期的情况
                                    showErrorWithMessage("登录已过时，需要重新登录");
                                    PackData.logoutData(context);

                                }
                                cankeydown = true;
                            } else {
                                cankeydown = false;
                                doPay(response, lid);
                                ispaying = true;
                            }
                    }
                });
    }

    private void doPay(String orderID, final int lid ) {
        showLoadingWithMessage("支付进行中");
        final String session = SharedDataUtil.getSession(getContext());
        // PayUtils picks the payment path and reports back through the callbacks below.
        PayUtils payUtils = new PayUtils.Builder()
                .setContext(context)
                .setActivity((Activity) context)
                .setData(orderID)
                .setLid(lid)
                .setSession(session)
                .setSpPay(new PayUtils.OnPayCallback() {
                    @Override
                    public void closePayLoading() {
                        closeLoading();
                    }

                    @Override
                    public void onPaySuccess() {
                        closeLoading();
                        checkPayResult(true);
                    }

                    @Override
                    public void onPayError(String msg) {
                        closeLoading();
                        // A non-empty message is shown for two seconds before input is re-enabled;
                        // an empty one re-enables input at once.
                        if (!TextUtils.isEmpty(msg)) {
                            showErrorWithMessageWithOption(msg,true);
                        }
                        else {
                            ispaying = false;
                            cankeydown = true;
                        }

                    }

                    @Override
                    public void onDangBeiPay(Activity activity, int lid, String payOrderId, String singleLid, String lids) {
                        // 支付系统
                        new DangbeiPay(activity, lid, payOrderId, singleLid, lids).pay();
                    }

                    @Override
                    public void onLanbedorPay() {
                        closeLoading();
                        // 支付二维码
                        addClipSprite("alipay.png",TAG_ALIPAY_BG,640,350,true);

                        String cheerzqr = PackData.pack_storage + "/cheerzqr";
                        //下载支付二维码
                        new Async_download((Activity)context,cheerzqr,null,false,new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 0)  {
                                    // ispaying is cleared and ischeerzpay set, so onKeyDown lets
                                    // BACK and the dialog buttons through while the code is shown.
                                    ispaying = false;
                                    diaglocheck = true;
                                    ischeerzpay = true;
                                    addSprite("black",DLG_BLACK,0,0,false);
                                    addClipSprite("payok.png",DLG_BTN_1,546,630,true);
                                    addClipSprite("payclose.png",DLG_BTN_2,736,630,true);
                                    current_map = dialog_map;
                                    setItemFocus(focus_key,false);
                                    pre_dlg_focus_key = focus_key;
                                    setItemFocus("dlg_1",true);

                                    HashMap hashMap = new HashMap();
                                    hashMap.put("cheerzqr", "cheerzqr");
                                    // The downloaded file is loaded into the sprite set under
                                    // "cheerzqr" before addSprite refers to that name.
                                    loadSingleImagesFromStorage(hashMap,PackData.pack_storage, false,false);

                                    addSprite("cheerzqr",TAG_ALIPAY_QR,640,385,true);
                                }

                                // Runs on every download result, so keys come back even when the
                                // code is not shown.
                                cankeydown = true;

                            }
                        }).execute("http://pay-api.example/apiv3.aspx?func=12&lid=" + lid + "&se=" + session );
                    }

                    @Override
                    public void onBstPay() {
                        // Only records the path; startBstPaySDKUI, called from elsewhere, opens
                        // the dialog afterwards.
                        openbstsdk = true;
                    }

                    @Override
                    public void onCloseLoading() {
                        closeLoading();
                    }
                })
                .build();
        payUtils.pay();
    }

    // 百视通 SDK 启动支付UI
    public void startBstPaySDKUI() {
        // Does nothing unless onBstPay has run.
        if (!openbstsdk)
            return;
        closeLoading();
        addSprite("black",DLG_BLACK,0,0,false);
        // Same dialog as the QR path, but the buttons sit higher, at y 360 instead of 630, as
        // there is no code image.
        addClipSprite("payok.png",DLG_BTN_1,546,360,true);
        addClipSprite("payclose.png",DLG_BTN_2,736,360,true);
        current_map = dialog_map;
        setItemFocus(focus_key,false);
        pre_dlg_focus_key = focus_key;
        setItemFocus("dlg_1",true);
        cankeydown = true;
        diaglocheck = true;
    }

    // 支付完成后 来到这里检测支付结果 延时5秒后从服务器获取购买列表
    public void checkPayResult(boolean withTips) {
        // Tears down any open dialog and returns to the main table before the check starts.
        if (diaglocheck) {
            diaglocheck = false;
            removeSpriteByTag(DLG_BLACK);
            removeSpriteByTag(DLG_BTN_1);
            removeSpriteByTag(DLG_BTN_2);
            removeSpriteByTag(TAG_ALIPAY_BG);
            removeSpriteByTag(TAG_ALIPAY_QR);
            current_map = main_ui_map;
            setItemFocus(focus_key,false);
        }
        cankeydown = false;
        if (withTips)
            showLoadingWithMessage("订购成功 正在校验支付结果");
        else
            showLoadingWithMessage("正在校验支付结果");
        // Bound to the calling thread's Looper; the buy list is fetched again 5000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ServerDataInterfaceUtil.getUserBuyList(SharedDataUtil.getSession(getContext()), getContext(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Runs whatever the fetch result is: it resets the pay flags, redraws from
                        // fresh PackData values, then closes the Activity.
                        closeLoading();
                        cankeydown = true;
                        ispaying = false;
                        ischeerzpay = false;

                        bought610 = PackData.getIsBuy(context, 610);
                        bought611 = PackData.getIsBuy(context, 611);
                        bought612 = PackData.getIsBuy(context, 612);

                        setBuyUI();
                        ((Activity)context).finish();
                    }
                });
            }
        }, 5000);
    }


    public void closeLoading() {
        // Posts to the main thread so network and pay callbacks can hide the overlay from any
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    public void showLoadingWithMessage(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty message shows the overlay with its text hidden.
                if (TextUtils.isEmpty(msg)) {
                    loadingText.setVisibility(View.GONE);
                } else {
                    loadingText.setText(msg);
                    loadingText.setVisibility(View.VISIBLE);
                }
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    public void showErrorWithMessageWithOption(final String msg,final boolean openclick) {
        showLoadingWithMessage(msg);
        // Handler() binds to the caller's Looper, so the caller needs one; after 2000 ms the
        // overlay hides, and with openclick set, payment and key input are re-enabled.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (openclick) {
                    ispaying = false;
                    cankeydown = true;
                }
                closeLoading();

            }
        }, 2000);
    }

    /**
     * Same two-second message as above, but leaves ispaying and cankeydown for the caller to set.
     */
    public void showErrorWithMessage(String msg) {
        showLoadingWithMessage(msg);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeLoading();
            }
        }, 2000);
    }
}
