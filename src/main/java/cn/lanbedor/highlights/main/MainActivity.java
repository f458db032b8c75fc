/*
 * Shows a loading view, starts a purchase-list query and a lesson file download, then loads images
 * and a clipped texture set on a worker thread before swapping the loading view for the game view
 * on the UI thread. After that swap, a privacy overlay is added unless agreement is already stored
 * in preferences, and user data from shared storage is pushed into the game view. That refresh
 * repeats on each later resume. Back must be pressed twice within 2000 ms to finish the activity.
 */
package cn.lanbedor.highlights.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.LoadingView;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.entity.AnimEntity;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.bean.User;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.download.Async_download;
import cn.lanbedor.highlights.privacy.PrivacyCenter;
import cn.lanbedor.highlights.util.ServerDataInterfaceUtil;
import cn.lanbedor.highlights.util.SharedDataUtil;
import cn.lanbedor.highlights.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends GameActivity {

	String TAG = MainActivity.class.getSimpleName();
	RelativeLayout rootView;
	private String session;
	private AudioMediaPlayer audioMediaPlayer;
	private LoadingView loadingView;
	private int bgmId = 0;
	private boolean isExit = false;
	/**
	 * Once true, further back presses are ignored.
	 */
	private ArrayList<Integer> soundIds;
	/**
	 * Set only at the end of the UI-thread swap, so onResume refreshes user data only after the
	 * game view has been started and attached; the swap does the first refresh itself.
	 */
	private boolean loadingFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs first so PackData and StorageUtil are set up before the order query and the
		// download below.
		initData();

		setContentView(R.layout.layout_normal);
		rootView = (RelativeLayout) findViewById(R.id.rootView);
		isExit = false;
		loadingFinish = false;
		loadingView = new LoadingView(this);
		loadingView.start();
		rootView.addView(loadingView);

		checkOrderInfo(true);

		// Created here but only started and attached after the worker thread has loaded its
		// images.
		gameView = new MainView(this);
		dl_version();

		new Thread() {

			public void run() {
				// The map is not cleared between these calls, so each call receives every key put
				// so far; for example, the third call gets main_bg, xiaomiyysd_02 and spotindex.
				HashMap<String, Integer> resIdMap = new HashMap<String, Integer>();
				resIdMap.put("main_bg", R.drawable.bg1);
				gameView.loadSingleImagesFromIds(resIdMap, true, false);
				resIdMap.put("xiaomiyysd_02", R.drawable.xiaomiyysd_02);
				gameView.loadSingleImagesFromIds(resIdMap, false, false);
				resIdMap.put("spotindex", R.drawable.spotindex);
				gameView.loadSingleImagesFromIds(resIdMap, false, false);
				resIdMap.put("button_indexbuy_on", R.drawable.button_indexbuy_on);
				gameView.loadSingleImagesFromIds(resIdMap, false, false);
				resIdMap.put("button_indexbuy", R.drawable.button_indexbuy);
				gameView.loadSingleImagesFromIds(resIdMap, false, false);

				TextureFrameJsonParser tfjp = new TextureFrameJsonParser(MainActivity.this);
				HashMap<String, ClipEntity> clipEntitys = tfjp.parseClipFrame2("main_ui.json");
				// Cleared so the clip-set load sees only main_ui, whose frames were parsed from
				// main_ui.json.
				resIdMap.clear();
				resIdMap.put("main_ui", R.drawable.main_ui);
				gameView.loadClipSetImage(resIdMap, clipEntitys, "main_ui");

				// View changes must run on the UI thread, so the swap is posted back from the
				// loader thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gameView.start();
						updateUserData();
						rootView.addView(gameView);
						rootView.removeView(loadingView);
						gameView.invalidate();
						// The game view takes focus only when no privacy overlay was added;
						// otherwise the overlay's delayed runnable gives focus to its agree
						// button.
						boolean addPrivacyed = addPrivacy(rootView);
						if(!addPrivacyed) {
							gameView.requestFocus();
						}
						loadingFinish = true;
						if (loadingView != null) {
							loadingView.releaseMediaPlayer();
							loadingView.destroy();
							loadingView = null;
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PackData.checkPackState(MainActivity.this);

		if (loadingFinish) {
			updateUserData();
		}
	}

	/**
	 * An empty session clears login data through PackData. Otherwise the stored user and create id
	 * go to MainView; a null user is only logged and is still passed on.
	 */
	private void updateUserData() {
		String session = SharedDataUtil.getSession(MainActivity.this);
		if (TextUtils.isEmpty(session)) {
			PackData.logoutData(MainActivity.this);
		} else {
			User user = SharedDataUtil.getLoginUser(MainActivity.this);
			if (user == null) {
				Log.d(TAG, "usr info uncatch ");
			}
			String createId = SharedDataUtil.getCreateID(MainActivity.this);

			this.session = session;
			if (gameView != null) {
				((MainView) gameView).updateUserData(user, createId);
			}
		}
	}

	private ArrayList<AnimEntity> animEntities;
	private ProgressDialog mCloseDialog;

	private void initData() {
		PackData packData = new PackData(this);
		StorageUtil.init(this);
	}

	/**
	 * Nothing is queried without a stored session; the request is made with a null callback.
	 */
	private void checkOrderInfo(boolean backgroundQuery) {
		String session = SharedDataUtil.getSession(this);
		if (TextUtils.isEmpty(session)) {
			return;
		}
		ServerDataInterfaceUtil.getUserBuyList(session, this, null);
	}

	/**
	 * isExit is set before finish so any back press still delivered is ignored.
	 */
	private void upLoadDataExitApp() {
		isExit = true;
		finish();
	}

	/**
	 * Zero means no first press is pending.
	 */
	long backTime = 0;

	/**
	 * Trace: a press at 1000 ms stores the time and shows a toast. A second press at 2500 ms gives
	 * 1500, which is 2000 or less, so the app exits. A second press at 3500 ms instead gives 2500,
	 * which restarts the window with a new toast.
	 */
	@Override
	public void onBackPressed() {
		if (isExit) {
			return;
		} else {
			if (backTime <= 0) {
				backTime = System.currentTimeMillis();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "再次返回 退出应用", Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			long time = System.currentTimeMillis() - backTime;
			Log.i(TAG, "finish time :" + time);
			if (time > 2000) {
				backTime = System.currentTimeMillis();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "再次返回 退出应用", Toast.LENGTH_SHORT).show();
					}
				});
			} else if (time <= 2000) {
				backTime = 0;
				isExit = true;
				upLoadDataExitApp();
			}
		}
	}

	/**
	 * Downloads into lesson.json under the app files directory from PackData.lesson_url; when
	 * prepare_download fails, only a toast about storage space is shown.
	 */
	private void dl_version() {
		String file = getFilesDir() + "/lesson.json";

		Async_download async = new Async_download(this, file, "", false, null);

		if (async.prepare_download()) {
			async.execute(PackData.lesson_url);
		} else {
			Toast.makeText(this, "下载失败 本机容量不足50MB", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns false without touching the views when the stored flag is 1; otherwise it builds the
	 * overlay and returns true.
	 */
	boolean addPrivacy(ViewGroup rootView) {
		SharedPreferences shared = getSharedPreferences("privacy_agree", Context.MODE_PRIVATE);
		int pagree = shared.getInt("privacy_agree", 0);

		if (pagree == 1) return false;

		int w = scrW;
		int h = scrH;

		// A clickable full-screen layer at 50% alpha, so touches do not reach the game view
		// beneath it.
		RelativeLayout privacy_gray = new RelativeLayout(this);
		privacy_gray.setClickable(true);
		privacy_gray.setBackgroundColor(Color.parseColor("#000000"));
		privacy_gray.setAlpha(0.5f);
		rootView.addView(privacy_gray, new RelativeLayout.LayoutParams(w, h));

		RelativeLayout privacy_root = new RelativeLayout(this);
		// The dialog is 480x600 scaled by the global rates, widened to 720 when the screen is
		// landscape (w > h).
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (480 * Global.g_sx_rate), (int) (600 * Global.g_sy_rate));
		if (w > h) {
			lp = new RelativeLayout.LayoutParams((int) (720 * Global.g_sx_rate), (int) (600 * Global.g_sy_rate));
		}
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		privacy_root.setGravity(Gravity.CENTER);
		privacy_root.setLayoutParams(lp);

		LinearLayout privacy_view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_privacy, null);
		privacy_view.setGravity(Gravity.CENTER);
		privacy_view.setFocusable(true);
		privacy_root.addView(privacy_view);
		rootView.addView(privacy_root);
		privacy_root.bringToFront();

		// After 500 ms, focus moves off the game view to the agree button so key navigation starts
		// inside the dialog.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				gameView.setFocusable(false);
				privacy_view.requestFocus();
				findViewById(R.id.btn_agree).requestFocus();
			}
		}, 500);

		final Context context = this;
		// Found through the activity because privacy_view is already attached under rootView.
		// Agreeing removes both layers, returns focus, and commits flag 1 so later launches skip
		// the dialog.
		findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.removeView(privacy_gray);
				rootView.removeView(privacy_root);
				gameView.setFocusable(true);
				gameView.requestFocus();
				SharedPreferences shared = context.getSharedPreferences("privacy_agree", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shared.edit();// 获取编辑器
				editor.putInt("privacy_agree", 1);
				editor.commit();// 提交修改
			}
		});

		// Disagreeing removes the overlay but stores nothing, so the dialog returns on the next
		// launch.
		findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.removeView(privacy_gray);
				rootView.removeView(privacy_root);
				gameView.setFocusable(true);
				gameView.requestFocus();
			}
		});

		// Scrolls the dialog back to the top; posted so it runs after pending layout.
		findViewById(R.id.btn_zhiding).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rootView.post(new Runnable() {
					@Override
					public void run() {
						ScrollView scroll_view = (ScrollView) findViewById(R.id.scrollView);
						scroll_view.smoothScrollTo(scroll_view.getScrollX(), 0);
					}
				});
			}
		});

		// Reads yszc.txt from assets off the UI thread, then shows it with the scroll-to-top
		// button. The scroll waits 300 ms so the new text is laid out, and stops 50 px above the
		// content.
		privacy_view.findViewById(R.id.yszc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						PrivacyCenter pc = new PrivacyCenter(context);
						final String txt = pc.initAssets("yszc.txt");
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.xq_content).setVisibility(View.VISIBLE);
								findViewById(R.id.btn_zhiding).setVisibility(View.VISIBLE);
								TextView xq_content = (TextView) findViewById(R.id.xq_content);
								xq_content.setText(txt);
								rootView.postDelayed(new Runnable() {
									@Override
									public void run() {
										ScrollView scroll_view = (ScrollView) findViewById(R.id.scrollView);
										scroll_view.smoothScrollTo(scroll_view.getScrollX(), xq_content.getTop() - 50);
									}
								}, 300);
							}
						});
					}
				}.start();
			}
		});
		// Same flow as above for yhxy.txt, sharing the same content view and scroll position
		// logic.
		privacy_view.findViewById(R.id.yhxy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						PrivacyCenter pc = new PrivacyCenter(context);
						final String txt = pc.initAssets("yhxy.txt");
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.xq_content).setVisibility(View.VISIBLE);
								findViewById(R.id.btn_zhiding).setVisibility(View.VISIBLE);
								TextView xq_content = (TextView) findViewById(R.id.xq_content);
								xq_content.setText(txt);
								rootView.postDelayed(new Runnable() {
									@Override
									public void run() {
										ScrollView scroll_view = (ScrollView) findViewById(R.id.scrollView);
										scroll_view.smoothScrollTo(scroll_view.getScrollX(), xq_content.getTop() - 50);
									}
								}, 300);
							}
						});
					}
				}.start();
			}
		});

		return true;
	}

}
