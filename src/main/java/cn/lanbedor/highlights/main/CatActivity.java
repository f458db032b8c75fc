/*
 * Shows a loading view while a background thread loads the background image and the level's cover
 * clip set into a CatView, then swaps that view in on the UI thread. The level comes from the
 * "page" extra set by newIntent. onCreate stops early when the level is zero or below. onResume
 * builds and loads the view on its first call, and on later calls clears and restarts the existing
 * view.
 */
package cn.lanbedor.highlights.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.LoadingView;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.constant.PackData;

import java.util.HashMap;

/**
 * Catalog cover Activity hosting CatView, which shows the covers of level 1
 * or level 2.
 */

public class CatActivity extends GameActivity {

	/**
	 * Puts the level under "page", the key onCreate reads back.
	 */
	public static Intent newIntent(Context packageContext, int page) {
		Intent intent = new Intent(packageContext, CatActivity.class);
		intent.putExtra("page", page);
		return intent;
	}

	private AudioMediaPlayer audioMediaPlayer;

	private LoadingView loadingView;

	int klevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The -1 default sends a missing extra into the early return, so no content view is set.
		klevel = getIntent().getIntExtra("page", -1);
		if (klevel <= 0) {
			return;
		}
		loadingView = new LoadingView(this);
		loadingView.start();
		setContentView(loadingView);

	}

	@Override
	protected void onResume() {
		super.onResume();
		PackData.checkPackState(this);
		// The view is built and loaded once; a later resume, such as coming back from a started
		// course, only removes the sprites and calls start again.
		if (gameView == null) {
			gameView = new CatView(this, klevel);
			LoadGameViewRes();
		} else {
			gameView.removeAllSprite();
			gameView.start();
		}
	}

	void LoadGameViewRes() {
		Thread thread = new Thread() {
			public void run() {
				HashMap<String, Integer> images = new HashMap<String, Integer>();

				images.put("bg2", R.drawable.bg2);
				gameView.loadSingleImagesFromIds(images, true, false);

				TextureFrameJsonParser jsonParser = new TextureFrameJsonParser(
						CatActivity.this);
				// The JSON name follows the level; for example, level 2 reads "k2_cover.json".
				HashMap<String, ClipEntity> clipSet = jsonParser
						.parseClipFrame2("k" + klevel + "_cover.json");

				images.clear();
				// Only levels 1 and 2 load a cover image into the clip set; any other level skips
				// this step.
				if (klevel == 1) {
					images.put("k1_cover", R.drawable.k1_cover);
					gameView.loadClipSetImage(images, clipSet, "k1_cover");
				} else if (klevel == 2) {
					images.put("k2_cover", R.drawable.k2_cover);
					gameView.loadClipSetImage(images, clipSet, "k2_cover");
				}
				// View changes must run on the UI thread, and the loading view is released only
				// after the game view has replaced it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gameView.start();
						setContentView(gameView);
						gameView.invalidate();
						gameView.requestFocus();
						if (loadingView != null) {
							loadingView.releaseMediaPlayer();
							loadingView.destroy();
							loadingView = null;
						}
					}
				});
			}
		};
		thread.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
