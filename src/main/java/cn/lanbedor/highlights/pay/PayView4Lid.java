/*
 * Runs a remote-control purchase screen on a SpriteView. It draws buttons and digit-image prices
 * for five items (tags 610–614), moves focus between them with the D-pad through direction tables,
 * and on Enter requests an order from the server and hands the reply to PayUtils. Focus, the
 * active direction table and three flags (cankeydown, ispaying, diaglocheck) are shared by the key
 * handler, the network callbacks and the pay callbacks, and together they decide which keys are
 * accepted. After payment a confirm dialog may appear, and checkPayResult waits five seconds,
 * reloads the user's buy list and redraws the buttons. onViewCreated must run before any loading
 * or error helper is used, and start must run before keys are handled.
 */
package cn.lanbedor.highlights.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;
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

public class PayView4Lid extends SpriteView{
	String TAG = PayView4Lid.class.getSimpleName();
	/**
	 * Dialog sprite tags. DLG_BTN_1 and DLG_BTN_2 are also values in map_key_tag, so processEnter
	 * receives them as a "lid" and routes them to checkPayResult instead of to an order.
	 */
	final int DLG_BLACK 			= 1030;
	final int DLG_BTN_1 			= 1033;	//支付以后的对话框
	final int DLG_BTN_2 			= 1034;
	final int TAG_ALIPAY_BG 		= 1031;	//二维码对话框
	final int TAG_ALIPAY_QR 		= 1032;
	
	/**
	 * Button tags equal the item lids sent to the server, so a value from map_key_tag serves both
	 * as a sprite tag and as an order lid.
	 */
	final int BTN_610	= 610;
	final int BTN_611	= 611;
	final int BTN_612	= 612;
	final int BTN_613	= 613;
	final int BTN_614	= 614;

	/**
	 * Base tags for the digit sprites of each price. A price uses consecutive tags from its base,
	 * one per digit. setBuyUI clears tags 610 through 750, which covers every base.
	 */
	final int PRICE_0	= 700;
	final int PRICE_1	= 710;
	final int PRICE_2	= 720;
	final int PRICE_3	= 730;
	final int PRICE_4	= 740;
	
	boolean ui_ready = false;

	String pre_focus_key;
	String focus_key;
	/**
	 * Direction tables map a focus key to four target tags in the order up, right, down, left. A
	 * value of -1 means the key press leaves focus where it is.
	 */
	Map<String,ArrayList<Integer>> main_ui_map;
	Map<String,ArrayList<Integer>> dialog_map;
	/**
	 * Points at main_ui_map or dialog_map. It is switched whenever the confirm dialog opens or
	 * closes, so the D-pad only moves between the buttons currently on screen.
	 */
	Map<String,ArrayList<Integer>> current_map;
	Map<String,Integer> map_key_tag;
	String pre_dlg_focus_key;
	/**
	 * cankeydown is false while an order, download or pay check is pending. ispaying is true from
	 * an accepted order until payment ends. diaglocheck is true while the confirm dialog is shown.
	 */
	boolean cankeydown=true;
	boolean diaglocheck=false;
	boolean ispaying=false;
	/**
	 * Set only by the onBstPay callback. startBstPaySDKUI does nothing until it is true.
	 */
	public boolean openbstsdk=false;
	boolean bought610=false;
	boolean bought611=false;
	boolean bought612=false;
	boolean bought613=false;
	boolean bought614=false;
	int price610,price611,price612,price613,price614;


	
	/**
	 * Filled only by updateBuyUI. processEnter returns silently while this list is null, so Enter
	 * has no effect until a configuration list has arrived.
	 */
	ArrayList<PayConf> payConfs;
	ArrayList<PayConf> server_payConfs;
	public void setServer_payConfs(ArrayList<PayConf> server_payConfs) {
		this.server_payConfs = server_payConfs;
	}
	public boolean isUi_ready() {
		return ui_ready;
	}

	/**
	 * Time of the last accepted key in milliseconds, used by onKeyDown to drop presses that come
	 * within 200 ms.
	 */
	long keydown_time=0;
	public PayView4Lid(Context context) {
		super(context);
		main_ui_map = new HashMap<String,ArrayList<Integer>>();
		dialog_map	= new HashMap<String,ArrayList<Integer>>();
		map_key_tag = new HashMap<String,Integer>();
	}
	@Override
	public void start(){
		super.start();
		initMapData();
		current_map = main_ui_map;
		startWhenBitmapsReady();
		setFocusableInTouchMode(true);
	}
	/**
	 * Fills the key-to-tag lookup and both direction tables. For example, with focus on "611",
	 * RIGHT reads index 1 and gives BTN_612, so focus moves to 612, while UP reads index 0, which
	 * is -1, so nothing moves.
	 */
	private void initMapData(){
		map_key_tag.put("611", BTN_611);
		map_key_tag.put("612", BTN_612);
		map_key_tag.put("613", BTN_613);
		map_key_tag.put("614", BTN_614);
		map_key_tag.put("610", BTN_610);

		map_key_tag.put("dlg_1", DLG_BTN_1);
		map_key_tag.put("dlg_2", DLG_BTN_2);
		// 0:up  1:right 2:down 3:left
		ArrayList<Integer> rightlist;
		rightlist = new ArrayList<Integer>();
		rightlist.add(-1);
		rightlist.add(BTN_612);
		rightlist.add(BTN_613);
		rightlist.add(-1);
		main_ui_map.put("611", rightlist);
		rightlist = new ArrayList<Integer>();
		rightlist.add(-1);
		rightlist.add(BTN_610);
		rightlist.add(BTN_614);
		rightlist.add(BTN_611);
		main_ui_map.put("612", rightlist);
		rightlist = new ArrayList<Integer>();
		rightlist.add(BTN_611);
		rightlist.add(BTN_614);
		rightlist.add(-1);
		rightlist.add(-1);
		main_ui_map.put("613", rightlist);
		rightlist = new ArrayList<Integer>();
		rightlist.add(BTN_612);
		rightlist.add(BTN_610);
		rightlist.add(-1);
		rightlist.add(BTN_613);
		main_ui_map.put("614", rightlist);
		rightlist = new ArrayList<Integer>();
		rightlist.add(BTN_612);
		rightlist.add(-1);
		rightlist.add(BTN_614);
		rightlist.add(BTN_614);
		// From the bundle button "610", both DOWN and LEFT lead to 614.
		main_ui_map.put("610", rightlist);

		rightlist = new ArrayList<Integer>();
		// In the dialog, up, right and down from the first button all reach the second, and left
		// stays put. The second button mirrors this.
		rightlist.add(DLG_BTN_2);
		rightlist.add(DLG_BTN_2);
		rightlist.add(DLG_BTN_2);
		rightlist.add(-1);
		dialog_map.put("dlg_1", rightlist);
		rightlist = new ArrayList<Integer>();
		rightlist.add(DLG_BTN_1);
		rightlist.add(-1);
		rightlist.add(DLG_BTN_1);
		rightlist.add(DLG_BTN_1);
		dialog_map.put("dlg_2", rightlist);
	}

	private void startWhenBitmapsReady(){
		// Draws the background, then asks the server for the user's purchases. Only a reply with
		// what == 0 loads the prices and bought flags, draws the buttons, focuses 610 and sets
		// ui_ready. Any other reply leaves the screen without buttons and ui_ready false.
		status = STATUS_GAME_STARTED;
		addSprite("buybg",0,0,false);
		// 添加购买ui
		ServerDataInterfaceUtil.getUserBuyList(SharedDataUtil.getSession(context), context, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0) {
					price610 = PackData.buy_state.get(610).getPrice();
					price611 = PackData.buy_state.get(611).getPrice();
					price612 = PackData.buy_state.get(612).getPrice();
					price613 = PackData.buy_state.get(613).getPrice();
					price614 = PackData.buy_state.get(614).getPrice();
					bought610 = PackData.getIsBuy(context,610);
					bought611 = PackData.getIsBuy(context,611);
					bought612 = PackData.getIsBuy(context,612);
					bought613 = PackData.getIsBuy(context,613);
					bought614 = PackData.getIsBuy(context,614);
					setBuyUI();
					setItemFocus("610",true);
					ui_ready = true;
				}
			}
		});
	}

	void setBuyUI(){
		// Removes every button and price tag first, so redrawing after a payment replaces the old
		// sprites instead of stacking duplicates. The dialog tags, 1030 and above, are outside
		// this range and stay untouched.
		for(int i=BTN_610;i<=750;i++){
			removeSpriteByTag(i);
		}

		if(!bought611)
		addClipSprite("button_buys.png",BTN_611,526,390,true);
		else
		addClipSprite("button_buys_dis.png",BTN_611,526,390,true);
		if(!bought612)
		addClipSprite("button_buys.png",BTN_612,744,390,true);
		else
		addClipSprite("button_buys_dis.png",BTN_612,744,390,true);
		if(!bought613)
		addClipSprite("button_buys.png",BTN_613,526,613,true);
		else
		addClipSprite("button_buys_dis.png",BTN_613,526,613,true);
		if(!bought614)
		addClipSprite("button_buys.png",BTN_614,744,613,true);
		else
		addClipSprite("button_buys_dis.png",BTN_614,744,613,true);
		// The bundle button is drawn enabled only when none of the five items is bought.
		if(!bought611&&!bought612&&!bought613&&!bought614&&!bought610)
		addClipSprite("button_buy.png",BTN_610,1047,602,true);
		else
		addClipSprite("button_buy_dis.png",BTN_610,1047,602,true);

		// Prices are drawn one digit image per character. For example, price611 = 30 gives
		// "prices3.png" with tag 710 at x 459 and "prices0.png" with tag 711 at x 473, 14 px
		// apart. The bundle uses "price" images spaced 36 px apart.
		int i=0;
		String price611_str = String.valueOf(price611);
		for(i=0;i<price611_str.length();i++){
			addClipSprite("prices"+ String.valueOf(price611_str.charAt(i))+".png",PRICE_1+i,459+i*14,388,true);
		}
		String price612_str = String.valueOf(price612);
		for(i=0;i<price612_str.length();i++){
			addClipSprite("prices"+ String.valueOf(price612_str.charAt(i))+".png",PRICE_2+i,678+i*14,388,true);
		}
		String price613_str = String.valueOf(price613);
		for(i=0;i<price613_str.length();i++){
			addClipSprite("prices"+ String.valueOf(price613_str.charAt(i))+".png",PRICE_3+i,459+i*14,610,true);
		}
		String price614_str = String.valueOf(price614);
		for(i=0;i<price614_str.length();i++){
			addClipSprite("prices"+ String.valueOf(price614_str.charAt(i))+".png",PRICE_4+i,678+i*14,610,true);
		}

		String price610_str = String.valueOf(price610);
		for(i=0;i<price610_str.length();i++){
			addClipSprite("price"+String.valueOf(price610_str.charAt(i))+".png", PRICE_0+i, 1052+i*36, 533, true);
		}
	}
	void updateBuyUI(ArrayList<PayConf> payConfs){
		// Calls that arrive before the buttons are drawn, or with a null list, are dropped and
		// keep any earlier list.
		if(!ui_ready) return;
		if(payConfs==null) return;
		this.payConfs = payConfs;

	}



	RelativeLayout loadingLayout;
	TextView loadingText;
	@Override
	public void onViewCreated() {
		super.onViewCreated();
		// Assumes the parent is a RelativeLayout holding the loading views. The loading and error
		// helpers depend on these two fields.
		RelativeLayout para = (RelativeLayout) this.getParent();
		loadingLayout = (RelativeLayout) para.findViewById(R.id.id_loadingLayout);
		loadingText	  = (TextView) 	     para.findViewById(R.id.id_loadingText);
	}


	//设置选项
	public void setItemFocus(String focus_key,boolean isFocus){
		// Focusing records the key in focus_key, and unfocusing copies the old focus_key into
		// pre_focus_key. The sprite for the key then swaps to its "_on" image when focused. When
		// unfocused it goes back to the normal or disabled image, chosen by the same bought flags
		// as setBuyUI. A missing sprite is ignored.
		if(isFocus)
			this.focus_key = focus_key;
		else
			pre_focus_key = this.focus_key;
		if(focus_key.equals(610+"")){
			Sprite sp = this.getSpriteByTag(map_key_tag.get(focus_key));
			if(sp!=null){
				if(isFocus){
					((ClipSprite)sp).replaceClip(clipsSet.get("button_buy_on.png"));
				}else{
					if(!bought611&&!bought612&&!bought613&&!bought614&&!bought610)
						((ClipSprite)sp).replaceClip(clipsSet.get("button_buy.png"));
					else
					   	((ClipSprite)sp).replaceClip(clipsSet.get("button_buy_dis.png"));
				}
			}
		}else if(focus_key.equals("611")||focus_key.equals("612")||focus_key.equals("613")||focus_key.equals("614")){
			Sprite sp = this.getSpriteByTag(map_key_tag.get(focus_key));
			if(sp!=null){
				if(isFocus){
					((ClipSprite)sp).replaceClip(clipsSet.get("button_buys_on.png"));
				}else{
					if(focus_key.equals("611")){
						if(!bought611)
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys.png"));
						else
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys_dis.png"));
					}
					if(focus_key.equals("612")){
						if(!bought612)
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys.png"));
						else
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys_dis.png"));
					}
					if(focus_key.equals("613")){
						if(!bought613)
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys.png"));
						else
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys_dis.png"));
					}
					if(focus_key.equals("614")){
						if(!bought614)
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys.png"));
						else
							((ClipSprite)sp).replaceClip(clipsSet.get("button_buys_dis.png"));
					}
				}
			}
		}
		else if(focus_key.equals("dlg_1")){
			Sprite sp = this.getSpriteByTag(map_key_tag.get(focus_key));
			if(sp!=null){
				if(isFocus){
					((ClipSprite)sp).replaceClip(clipsSet.get("payok_on.png"));
				}else{
					((ClipSprite)sp).replaceClip(clipsSet.get("payok.png"));
				}
			}
		}
		else if(focus_key.equals("dlg_2")){
			Sprite sp = this.getSpriteByTag(map_key_tag.get(focus_key));
			if(sp!=null){
				if(isFocus){
					((ClipSprite)sp).replaceClip(clipsSet.get("payclose_on.png"));
				}else{
					((ClipSprite)sp).replaceClip(clipsSet.get("payclose.png"));
				}
			}
		}
	}

	private void processDirectKeyDown(int direct){
		// dir stays 0 for UP, which is index 0 of a table row. DOWN gives 2, LEFT 3 and RIGHT 1.
		// For example, with focus on "613", DOWN reads -1 and returns without changing focus.
		int dir = 0;
		int key = 0;
		Log.i(TAG, "direct:" + direct);
		if (direct == KeyEvent.KEYCODE_DPAD_RIGHT) {
			dir = 1;
		} else if (direct == KeyEvent.KEYCODE_DPAD_LEFT) {
			dir = 3;
		} else if (direct == KeyEvent.KEYCODE_DPAD_DOWN) {
			dir = 2;
		}
		key = current_map.get(focus_key).get(dir);
		if (key == -1)
			return;
		this.setItemFocus(this.focus_key, false);
		// The target tag is turned back into its string key through map_key_tag, and only then is
		// it focused.
		this.setItemFocus(getMapIntegerKey(map_key_tag, key), true);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are checked in a fixed order: an active payment, blocked input, then a running
		// sprite action. Each of these swallows the key by returning true.
		super.onKeyDown(keyCode, event);
		if(this.ispaying){
			return true;
		}
		if(!cankeydown) return true;
		if(actionManager.isActionRunning()){
			Log.i(TAG,"it is sprite action running");
			return true;
		}

		if(status==STATUS_GAME_STARTED) {
			long now = System.currentTimeMillis();
			// ignore repeated key presses within 200 ms
			if(now - keydown_time<=200){
				return true;
			}
			keydown_time = now;
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
				processEnter();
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
			} else if(keyCode == KeyEvent.KEYCODE_BACK){
				// BACK with the dialog open closes it without checking the payment. It restores
				// the main table and focuses the item that was active before the dialog. BACK with
				// no dialog falls through to the base handler.
				if(this.diaglocheck){
					diaglocheck = false;
					ispaying = false;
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
		else if(status == STATUS_GAME_OVER){
			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
				((Activity)context).finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void processEnter(){
			// Looks up the first PayConf whose lid matches the focused tag. If none matches, the
			// item counts as open. The dialog tags also pass through this check.
			int lid = map_key_tag.get(focus_key);

			boolean isopen=true;
			if(payConfs==null) return;
			for(int i=0;i<payConfs.size();i++){
				PayConf pconf = payConfs.get(i);
				if(lid == pconf.getLid()){
					isopen = pconf.isOpen_pay();
					break;
				}
			}
			if(!isopen){
				Toast.makeText(context, "该项目暂未开放购买", 1).show();
				return;
			}


		if(lid>=BTN_610&&lid<=BTN_614){
			if(ispaying)return;
			// The bundle is refused once any item is bought. A single item is refused when
			// PackData already reports it as bought.
			if(lid==BTN_610){
				if(bought611||bought612||bought613||bought614||bought610){
					Toast.makeText(context, "购买单品后，无法订购合集", 1).show();
					return;
				}
			}else{
				if(PackData.getIsBuy(context, lid)) {
					Toast.makeText(context, "本项已开通", 1).show();
					return;
				}
			}

			showBuyUI(lid);
		}else if(lid==DLG_BTN_1||lid==DLG_BTN_2){
			checkPayResult();
		}
	}

	private void showBuyUI(int lid){
		// Blocks keys until the order request answers. createOrder's callbacks re-enable them on
		// failure.
		showLoadingWithMessage("正在启动支付系统");
		String session = SharedDataUtil.getSession(context);
		cankeydown=false;
		this.createOrder(session, lid);
	}
	/**
	 * Sends a GET with the session and lid. An empty body, or one starting with "err", is treated
	 * as a failure. "DUP", "miss para" and any body containing "session" get their own messages,
	 * and the last also logs the user out. Any other "err" reply only re-enables keys. Every other
	 * body is taken as order data and passed to doPay.
	 */
	public void createOrder(String session,final int lid){
		String order_url = "http://www.app-server.example/apiv3.aspx?func=15&se="+session+"&lid="+lid;
		OkHttpUtils.get()
				.url(order_url)
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int i) {
						showErrorWithMessage("获取订单失败");
						cankeydown=true;
					}

					@Override
					public void onResponse(String response, int i) {
						if(TextUtils.isEmpty(response)){
							showErrorWithMessage("获取订单失败");
							cankeydown=true;
						} else if(response.split(":")[0].equals("err")){
							if(response.split(":")[1].equals("DUP")){
								showErrorWithMessage("无需重复订购");
							}else if(response.split(":")[1].equals("miss para")) {
								showErrorWithMessage("登录已过时，需要重新登录");
							}
							else if(response.contains("session")) {
								showErrorWithMessage("登录已过时，需要重新登录");
								PackData.logoutData(context);
							}
							cankeydown=true;
						} else {
							ispaying = true;
							doPay(response, lid);
						}
					}
				});
	}
	/**
	 * Builds PayUtils around the order reply and picks the follow-up from its callbacks. Success
	 * goes to checkPayResult. An error resets the flags and shows the message. The onLanbedorPay
	 * path shows a QR code. The onBstPay path only sets a flag so that startBstPaySDKUI can open
	 * the dialog later.
	 */
	private void doPay(String response, final int lid){
		String sess= SharedDataUtil.getSession(getContext());
		new PayUtils.Builder()
				.setContext(context)
				.setActivity((Activity) context)
				.setData(response)
				.setLid(lid)
				.setSession(sess)
				.setSpPay(new PayUtils.OnPayCallback() {
					@Override
					public void closePayLoading() {
						closeLoading();
					}

					@Override
					public void onPaySuccess() {
						closeLoading();
						checkPayResult();
					}

					@Override
					public void onPayError(String errorResponse) {
						closeLoading();
						ispaying = false;
						cankeydown = true;
						showErrorWithMessage(errorResponse);
					}

					@Override
					public void onDangBeiPay(Activity activity, int ret, String msg, String jsonData, String scookies) {
						DangbeiPay dbPay = new DangbeiPay(activity, ret, msg, jsonData, scookies);
						dbPay.pay();
					}

					@Override
					public void onLanbedorPay() {
						closeLoading();
						addClipSprite("alipay.png", TAG_ALIPAY_BG, 640, 350, true);
						// The QR image is downloaded to pack_storage under the name "cheerzqr".
						// The same name is used as both key and file when it is loaded back into a
						// sprite.
						String iconFile = PackData.pack_storage + "/cheerzqr";
						new Async_download((Activity) context,  iconFile, null, false,new Handler() {
							@Override
							public void handleMessage(android.os.Message msg) {
								// On a successful download this opens the dialog, switches to
								// dialog navigation and shows the QR. Keys are re-enabled whether
								// or not the download succeeded.
								if (msg.what == 0) {
									ispaying = false;
									diaglocheck = true;
									addSprite("black", DLG_BLACK, 0,0, false);
									addClipSprite("payok.png", DLG_BTN_1, 546, 630, true);
									addClipSprite("payclose.png", DLG_BTN_2, 736, 630, true);
									current_map = dialog_map;
									setItemFocus(focus_key, false);
									// The item key must be saved before dlg_1 takes focus, because
									// setItemFocus overwrites focus_key.
									pre_dlg_focus_key = focus_key;
									setItemFocus("dlg_1", true);
									HashMap<String, String> imagelist_alipay = new HashMap<String, String>();
									imagelist_alipay.put("cheerzqr", "cheerzqr");
									loadSingleImagesFromStorage(imagelist_alipay,
											PackData.pack_storage, false, false);
									addSprite("cheerzqr", TAG_ALIPAY_QR, 640, 385, true);
								}
								cankeydown = true;
							}
						}).execute("http://www.app-server.example/apiv3.aspx?func=12&lid="+lid+"&se="+
								sess);
					}

					@Override
					public void onBstPay() {
						openbstsdk = true;
					}

					@Override
					public void onCloseLoading() {
						closeLoading();
					}
				})
				.build()
				.pay();
	}

	/**
	 * Shows the same confirm dialog as the QR path but higher on screen (y 360) and without a QR
	 * image.
	 */
	public void startBstPaySDKUI(){
		if(!openbstsdk) return;
		closeLoading();
		addSprite("black", DLG_BLACK, 0,0, false);
		addClipSprite("payok.png", DLG_BTN_1, 546, 360, true);
		addClipSprite("payclose.png", DLG_BTN_2, 736, 360, true);
		current_map = dialog_map;
		setItemFocus(focus_key,false);
		pre_dlg_focus_key = focus_key;
		setItemFocus("dlg_1",true);
		cankeydown=true;
		diaglocheck = true;
	}
	public void checkPayResult(){
		// Closes the dialog if it is open. It then blocks keys and waits 5000 ms before asking the
		// server for the buy list.
		if(this.diaglocheck){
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
		showLoadingWithMessage("正在校验支付结果");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final Context context = getContext();
				ServerDataInterfaceUtil.getUserBuyList(SharedDataUtil.getSession(context), context, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						closeLoading();
						cankeydown=true;
						ispaying = false;
						bought610 = PackData.getIsBuy(PayView4Lid.this.context,610);
						bought611 = PackData.getIsBuy(PayView4Lid.this.context,611);
						bought612 = PackData.getIsBuy(PayView4Lid.this.context,612);
						bought613 = PackData.getIsBuy(PayView4Lid.this.context,613);
						bought614 = PackData.getIsBuy(PayView4Lid.this.context,614);
						setBuyUI();
						current_map = main_ui_map;
						focus_key = pre_dlg_focus_key;
						setItemFocus(focus_key, true);
					}
				});

			}
		}, 5000);
	}
	public void closeLoading() {
		// The new Handler is bound to the calling thread's looper. The visibility change is queued
		// there rather than done at once.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {

				loadingLayout.setVisibility(GONE);
			}
		});
	}
	public void showLoadingWithMessage(final String msg){
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An empty message hides the text line but still shows the loading layout.
				if(TextUtils.isEmpty(msg)) {
					loadingText.setVisibility(GONE);
				} else {
					loadingText.setText(msg);
					loadingText.setVisibility(VISIBLE);
				}
				loadingLayout.setVisibility(VISIBLE);
			}
		});
	}
	public void showErrorWithMessage(final String msg){
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Hides the loading layout before showing the message as a short toast.
				loadingLayout.setVisibility(GONE);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}








}
