/*
 * Runs a frame-driven sprite scene on an Android View. Bitmaps and clip sheets are decoded into
 * keyed caches, and sprites built from them are queued through addSprite. Each onDraw in the
 * started or game-over state merges the queue into a z-sorted draw list, prunes destroyed sprites,
 * draws the rest and posts the next invalidate. The status field chooses the per-frame work, and
 * removal only marks sprites destroyed so the frame loop drops them later. Touches are classified
 * into moves, taps and double taps, and a tap is delivered from onDraw only after the double-tap
 * window has passed.
 */
package cn.lanbedor.highlights.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.lanbedor.highlights.base.action.ActionManager;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.base.sprite.SpritesZOrderCompare;
import cn.lanbedor.highlights.base.sprite.TextSprite;
import cn.lanbedor.highlights.base.sprite.entity.AnimEntity;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.util.BitmapUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the hit tests, restart, keyHomeClick and onViewCreated hooks, which are empty
 * or return false here.
 */
public class SpriteView extends View {
	/**
	 * Values of status; the field starts at STATUS_GAME_DESTROYED, and the destroy() call in init
	 * sets it there again.
	 */
	public static final int STATUS_GAME_STARTED = 1;
	public static final int STATUS_GAME_PAUSED = 2;
	public static final int STATUS_GAME_OVER = 3;
	public static final int STATUS_GAME_DESTROYED = 4;

	public String TAG = this.getClass().getSimpleName();
	/**
	 * Placeholder until init replaces it with the text paint's default size scaled by density.
	 */
	private float fontSize = 12;
	private float fontSizeBig = 20;
	private float borderSize = 2;
	/**
	 * viewCreated and started together gate onViewCreated so it runs once, on the first started
	 * frame after start().
	 */
	private boolean viewCreated = false;
	private boolean started = false;

	/**
	 * Field initializers run before the constructor body, so density is already set when init
	 * scales sizes by it.
	 */
	protected float density = getResources().getDisplayMetrics().density;

	public Context context;

	/**
	 * Callback base with no-op methods, so a subclass overrides only the events it handles.
	 */
	abstract public static class SpriteLoadingCallback {
		public void onResLoadingEnd() {
		}

		public void onResLoadingErr(String errMsg) {
		}
	}

	// play audio
	protected AudioMediaPlayer audioMediaPlayer;
	protected ReplayMediaPlayer longSoundMediaPlayer;
	public boolean soundloaded = false;

	protected TextPaint textPaint;
	protected Paint paint;

	/**
	 * Sprites queued by addSprite; a frame moves them into sprites, the z-sorted list that
	 * actually gets drawn.
	 */
	protected List<Sprite> spritesNeedAdded = new ArrayList<Sprite>();
	protected List<Sprite> sprites = new ArrayList<Sprite>();
	/**
	 * Decoded bitmaps by caller key; loaders skip keys whose value is non-null, and destroy
	 * recycles every entry.
	 */
	protected HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Clip entities by clip key, each bound when loaded to the sheet bitmap cached under the set's
	 * bitmapKey.
	 */
	protected HashMap<String, ClipEntity> clipsSet = new HashMap<String, ClipEntity>();

	public boolean isClickable = true;
	protected ActionManager actionManager = new ActionManager();
	protected int status = STATUS_GAME_DESTROYED;
	/**
	 * frame counts drawn frames; frame_start_sec and start_frame hold the wall time and frame
	 * count at the start of the current one-second fps window.
	 */
	protected long frame = 0;
	protected long frame_start_sec = 0;
	protected long start_frame = 0;

	protected long fps = 0;

	// touch event
	protected final static int TOUCH_MOVE = 1;
	protected final static int TOUCH_SINGLE_CLICK = 2;
	protected final static int TOUCH_DOUBLE_CLICK = 3;

	/**
	 * A press is a tap only if released within singleClickDurationTime of its down event, and a
	 * second tap released within doubleClickDurationTime of the first makes a double tap.
	 */
	protected final static int singleClickDurationTime = 200;// 0.2s
	protected final static int doubleClickDurationTime = 300;// 0.3s

	/**
	 * Release time of a tap still waiting to be reported; -1 means none is pending.
	 */
	protected long lastSingleClickTime = -1;

	protected long touchDownTime = -1;
	protected long touchUpTime = -1;
	protected float touchX = -1;
	protected float touchY = -1;

	public SpriteView(Context context) {
		super(context);
		init(context);
	}

	public SpriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SpriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		this.soundloaded = false;

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		fontSize = textPaint.getTextSize();
		fontSize *= density;
		// For density 2, fontSizeBig becomes 40 and borderSize below becomes 4.
		fontSizeBig *= density;
		textPaint.setTextSize(fontSize);

		borderSize *= density;

		// Leaves a new view in STATUS_GAME_DESTROYED with frame 0 and empty caches, so nothing
		// draws until status is set to started, for example by resume().
		destroy();
	}

	/**
	 * Only arms onViewCreated; whether frames draw still depends on status.
	 */
	public void start() {
		started = true;
	}

	public void onSoundLoadFinish() {
		this.soundloaded = true;
		Log.d(TAG, "load sound res end");
	}

	/**
	 * Stops and releases both players and clears the references, so later calls find null and do
	 * nothing.
	 */
	public void releaseMediaPlayer() {
		if (this.audioMediaPlayer != null) {
			audioMediaPlayer.stopBgm();
			audioMediaPlayer.releaseSound();
			audioMediaPlayer = null;
		}
		if (longSoundMediaPlayer != null) {
			longSoundMediaPlayer.stop(true);
			longSoundMediaPlayer.release();
			longSoundMediaPlayer = null;
		}
	}
	
	public void stopLongSoundMP(){
		if (longSoundMediaPlayer != null) {
			longSoundMediaPlayer.stop(true);
			longSoundMediaPlayer.release();
		}
	}
	
	/**
	 * Stops playback without releasing, keeping both players referenced.
	 */
	public void stopAllMedia(){
		if (audioMediaPlayer != null) {
			audioMediaPlayer.stopBgm();
		}
		if (longSoundMediaPlayer != null) {
			longSoundMediaPlayer.stop(true);
		}
	}

	/**
	 * destroyNotRecycleBitmaps first destroys and drops every live sprite, then each cached bitmap
	 * is recycled, so no bitmap from this cache may be drawn afterwards.
	 */
	public void destroy() {
		actionManager.destroy();
		if (clipsSet != null) {
			clipsSet.clear();
		}

		destroyNotRecycleBitmaps();
		for (Object key : bitmaps.keySet()) {
			Bitmap bmp = bitmaps.get(key);
			if (bmp != null) {
				bmp.recycle();
			}
		}
		this.bitmaps.clear();
	}

	/**
	 * Returns null, after logging, when clipKey has not been registered by a clip-set loader;
	 * otherwise the new sprite is queued and displaces any live sprite with the same tag.
	 */
	public ClipSprite addClipSprite(String clipKey, int tag, float x, float y, boolean anchorCenter) {
		ClipEntity clipEntity = clipsSet.get(clipKey);
		if (clipEntity == null) {
			Log.e("add bitmap err", "clip bitmap not found:" + clipKey);
			return null;
		}

		ClipSprite clipSprite = new ClipSprite(clipEntity, tag, x, y, anchorCenter);
		this.addSprite(clipSprite);
		return clipSprite;
	}

	public ClipSprite addClipSprite(String clipKey, float x, float y, boolean anchorCenter) {
		ClipEntity clipEntity = clipsSet.get(clipKey);
		if (clipEntity == null) {
			Log.e("add bitmap err", "clip bitmap not found:" + clipKey);
			return null;
		}

		ClipSprite clipSprite = new ClipSprite(clipEntity, x, y, anchorCenter);
		this.addSprite(clipSprite);
		return clipSprite;
	}

	public TextSprite addTextSprite(String text, int tag, float x, float y, boolean anchorCenter, float maxWidth) {

		TextSprite txtSprite = new TextSprite(text, tag, x, y, anchorCenter, this.density, maxWidth);
		this.addSprite(txtSprite);
		return txtSprite;
	}
	
	public TextSprite addTextSprite(String text, int tag, float x, float y, boolean anchorCenter, float fontSize, float maxWidth) {

		TextSprite txtSprite = new TextSprite(text, tag, x, y, fontSize,anchorCenter, this.density, maxWidth);
		this.addSprite(txtSprite);
		return txtSprite;
	}

	/**
	 * Swaps the cached bitmap into the existing sprite in place, keeping its tag, position and
	 * list slot; returns that same sprite, or null when the key is not cached.
	 */
	public Sprite replaceSprite(String bitmapKey, Sprite replaceSprite) {

		Bitmap bitmap = bitmaps.get(bitmapKey);

		if (bitmap == null) {
			Log.e("replace bitmap err", "bitmap not found:" + bitmapKey);
			return null;
		}

		replaceSprite.replaceBitmap(bitmap);
		return replaceSprite;
	}

	/**
	 * Builds a new ClipSprite at the old sprite's tag and position instead of changing it;
	 * addSprite then destroys the old one by tag, except when the tag is -1, where both stay.
	 */
	public Sprite replaceClipSprite(String bitmapKey, Sprite replaceSprite) {
		ClipEntity clipEntity = clipsSet.get(bitmapKey);
		if (clipEntity == null) {
			Log.e("add bitmap err", "clip bitmap not found:" + bitmapKey);
			return null;
		}

		int tag = replaceSprite.getTag();
		float x = replaceSprite.getX();
		float y = replaceSprite.getY();
		// An anchor x of 0.5 reads as centered and 0 as not, matching the anchors the add methods
		// set.
		boolean anchorCenter = replaceSprite.getAnchor().x != 0;

		ClipSprite clipSprite = new ClipSprite(clipEntity, tag, x, y, anchorCenter);
		this.addSprite(clipSprite);
		return clipSprite;
	}

	/**
	 * Anchor is (0.5, 0.5) when anchorCenter is set and (0, 0) otherwise; the sprite appears on
	 * the next started or game-over frame.
	 */
	public Sprite addSprite(String bitmapKey, float x, float y, boolean anchorCenter) {
		Bitmap bitmap = bitmaps.get(bitmapKey);
		if (bitmap == null) {
			Log.e("add bitmap err", "bitmap not found:" + bitmapKey);
			return null;
		}

		Sprite sprite = new Sprite(bitmap);
		if (anchorCenter)
			sprite.setAnchor(0.5f, 0.5f);
		else
			sprite.setAnchor(0, 0);
		sprite.moveTo(x, y);
		this.addSprite(sprite);
		return sprite;
	}

	public Sprite addSprite(String bitmapKey, int tag, float x, float y, boolean anchorCenter) {
		Bitmap bitmap = bitmaps.get(bitmapKey);
		if (bitmap == null) {
			Log.e("add bitmap err", "bitmap not found:" + bitmapKey);
			return null;
		}

		Sprite sprite = new Sprite(bitmap, tag);
		if (anchorCenter)
			sprite.setAnchor(0.5f, 0.5f);
		else
			sprite.setAnchor(0, 0);
		sprite.moveTo(x, y);
		this.addSprite(sprite);
		return sprite;
	}

	public Sprite addCircleSprite(String bitmapKey, int tag, float x, float y, int width, int height,
			boolean anchorCenter, int boderWidth) {
		Bitmap bitmap = bitmaps.get(bitmapKey);
		if (bitmap == null) {
			Log.e("add bitmap err", "bitmap not found:" + bitmapKey);
			return null;
		} else {
			// The circular copy is not put into bitmaps, so the recycle loop in destroy does not
			// reach it.
			bitmap = BitmapUtil.getCircleBitmap(bitmap, width, height, boderWidth);
		}

		Sprite sprite = new Sprite(bitmap, tag);
		if (anchorCenter)
			sprite.setAnchor(0.5f, 0.5f);
		else
			sprite.setAnchor(0, 0);
		sprite.moveTo(x, y);
		this.addSprite(sprite);
		return sprite;
	}

	/**
	 * Tags act as unique keys: a live sprite with the same tag (other than -1) is destroyed first.
	 * The new sprite waits in spritesNeedAdded and joins sprites on the next started or game-over
	 * frame, so the draw loop's list is never changed while it is iterated; the view's lock keeps
	 * a loader thread out of both lists while a frame walks them.
	 */
	public synchronized void addSprite(Sprite sprite) {
		this.removeSpriteByTag(sprite.getTag());
		spritesNeedAdded.add(sprite);
	}

	public int getStatus() {
		return status;
	}

	public float getDensity() {
		return density;
	}

	/**
	 * Tag -1 is never matched here. Only the first live match is destroyed, searching the draw
	 * list before the queue; it leaves the list on a later frame.
	 */
	public synchronized void removeSpriteByTag(int tag) {
		if (tag == -1) {
			return;
		}
		Sprite rmSprite = null;
		for (Sprite sprite : sprites) {
			if (sprite.isDestroyed()) {
				continue;
			}
			if (sprite.getTag() == tag) {
				sprite.destroy();
				rmSprite = sprite;
				break;
			}
		}
		if (rmSprite == null) {
			for (Sprite sprite : spritesNeedAdded) {
				if (sprite.isDestroyed()) {
					continue;
				}
				if (sprite.getTag() == tag) {
					sprite.destroy();
					break;
				}
			}
		}
	}

	/**
	 * Only sprites already in the draw list are destroyed; sprites still queued in
	 * spritesNeedAdded are left as they are.
	 */
	public synchronized void removeAllSprite() {
		for (Sprite sprite : sprites) {
			if (sprite.isDestroyed()) {
				continue;
			} else {
				sprite.destroy();
			}
		}
	}

	/**
	 * Null or recycled bitmaps match nothing; otherwise destroys the first live sprite whose
	 * bitmap equals the argument, draw list first, then the queue.
	 */
	public synchronized void removeSpriteByBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (bitmap.isRecycled()) {
			return;
		}
		Sprite rmSprite = null;
		for (Sprite sprite : sprites) {
			if (sprite.isDestroyed()) {
				continue;
			}
			if (sprite.getBitmap().equals(bitmap)) {
				sprite.destroy();
				rmSprite = sprite;
				break;
			}
		}
		if (rmSprite == null) {
			for (Sprite sprite : spritesNeedAdded) {
				if (sprite.isDestroyed()) {
					continue;
				}
				if (sprite.getBitmap().equals(bitmap)) {
					sprite.destroy();
					break;
				}
			}
		}
	}

	/**
	 * Only marks the sprite; the next frame's removeDestroyedSprites takes it out of the list, so
	 * no list is touched here.
	 */
	public void removeSprite(Sprite sprite) {
		if (sprite == null) {
			return;
		}
		sprite.destroy();
	}

	/**
	 * Draw-list sprites are searched before queued ones, so a sprite added since the last frame is
	 * still found; destroyed sprites are skipped.
	 */
	public synchronized Sprite getSpriteByTag(int tag) {
		Sprite findSprite = null;
		for (Sprite sprite : sprites) {
			if (sprite.isDestroyed()) {
				continue;
			}
			if (sprite.getTag() == tag) {
				findSprite = sprite;
				break;
			}
		}
		if (findSprite == null && spritesNeedAdded.size() > 0) {
			for (Sprite sprite : spritesNeedAdded) {
				if (sprite.isDestroyed()) {
					continue;
				}
				if (sprite.getTag() == tag) {
					findSprite = sprite;
					break;
				}
			}
		}
		return findSprite;
	}

	/**
	 * Setting status to destroyed makes onDraw stop drawing and scheduling frames; the draw list
	 * is emptied while the bitmap cache is kept.
	 */
	public synchronized void destroyNotRecycleBitmaps() {
		status = STATUS_GAME_DESTROYED;
		frame = 0;
		for (Sprite sprite : sprites) {
			sprite.destroy();
		}
		sprites.clear();
	}

	/**
	 * Iterator.remove is used because removing through the list inside a for-each would throw
	 * ConcurrentModificationException.
	 */
	public synchronized void removeDestroyedSprites() {
		Iterator<Sprite> iter = sprites.iterator();
		while (iter.hasNext()) {
			Sprite sprite = iter.next();
			if (sprite.isDestroyed()) {
				iter.remove();
			}
		}
	}

	public void removeBitmapByKey(String key) {
		Bitmap bitmap = bitmaps.get(key);
		if (bitmap != null) {
			bitmap.recycle();
			bitmaps.remove(key);
		}
	}

	/**
	 * SpritesZOrderCompare decides the order; Collections.sort is stable, so sprites that compare
	 * equal keep their insertion order.
	 */
	protected synchronized void updateSpritesZOrder() {
		SpritesZOrderCompare spriteZOrderCompare = new SpritesZOrderCompare();
		java.util.Collections.sort(sprites, spriteZOrderCompare);
	}

	/**
	 * Keys already holding a bitmap are skipped. A storage path containing "asset" anywhere makes
	 * each value an asset name; otherwise the value is a file name under that directory.
	 */
	public void loadSingleImagesFromStorage(final Map<String, ?> nameMap, final String bitmapStoragePath, boolean min_565,
			boolean min_4444) {
		InputStream in = null;
		// Low memory forces min_4444, but min_565 is checked first, so passing min_565 true still
		// decodes RGB_565.
		if (Global.lowMemory) {
			min_4444 = true;
		}

		for (Object key : nameMap.keySet()) {
			if (bitmaps.get(key) != null) {
				continue;
			}
			String fileName = (String) nameMap.get(key);
			try {
				if (bitmapStoragePath.contains("asset")) {
					in = context.getAssets().open(fileName);
				} else {
					File file = new File(bitmapStoragePath + "/" + fileName);
					in = new BufferedInputStream(new FileInputStream(file));
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				if (min_565) {// 避免内存溢出，采用更低的解析方式
					options.inPreferredConfig = Bitmap.Config.RGB_565;
				} else if (min_4444) {
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				}
				// decodeStream returns null for undecodable data; the null is stored, and since
				// loaders skip only non-null entries, a later call retries that key.
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				bitmaps.put((String) key, bitmap);
				if (bitmapStoragePath.contains("asset")) {
					Log.d("LoadInfo", "Asset Image  " + key);
				} else {
					Log.d("LoadInfo", "Storage Image  " + key);
				}
			} catch (IOException e) {
				// skip images that cannot be opened
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Resource ids go through openRawResource with the same config choice as the storage loader;
	 * cached keys are skipped.
	 */
	public void loadSingleImagesFromIds(final HashMap<String, Integer> idMap, boolean min_565, boolean min_4444) {
		if (Global.lowMemory) {
			min_4444 = true;
		}
		for (Object key : idMap.keySet()) {
			if (bitmaps.get(key) != null) {
				continue;
			}
			Integer resId = idMap.get(key);
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (min_565) {// 避免内存溢出，采用更低的解析方式
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			} else if (min_4444) {
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, options);
			bitmaps.put((String) key, bitmap);
		}
	}

	public void loadAnimationRes(HashMap<String, Integer> idMap, ArrayList<AnimEntity> finnalAnims) {
		for (Object key : idMap.keySet()) {
			if (bitmaps.get(key) != null) {
				continue;
			}
			Integer resId = idMap.get(key);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Low memory decodes ARGB_4444; otherwise the decoder's default config is kept.
			if (Global.lowMemory) {
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, options);
			bitmaps.put((String) key, bitmap);
		}
	}

	/**
	 * Recycles and drops each named key; keys with no cached bitmap are only logged.
	 */
	public void unloadImage(final Map<String, ?> nameMap) {
		for (Object key : nameMap.keySet()) {
			Bitmap oriBp = bitmaps.get(key);
			if (oriBp != null) {
				oriBp.recycle();
				bitmaps.remove(key);
			}

			Log.d("LoadInfo", "unload bitmap  " + key);
		}
	}

	/**
	 * Reverses loadClipSetImage: recycles each image key and removes each clip key from clipsSet.
	 */
	public void unloadClipSetImage(final HashMap<String, Integer> idMap,
			final HashMap<String, ClipEntity> clipSetEntityMap,
			final String bitmapKey) {
		for (Object key : idMap.keySet()) {
			Bitmap oriBp = bitmaps.get(key);
			if (oriBp != null) {
				oriBp.recycle();
				bitmaps.remove(key);
			}

			Log.d("LoadInfo", "unload bitmap  " + key);
		}

		for (Object key : clipSetEntityMap.keySet()) {
			clipsSet.remove(key);
		}
	}

	/**
	 * Decodes each image in ARGB_4444, then binds every clip key not yet registered to the one
	 * bitmap cached under bitmapKey, so all clips of a set share one sheet; if nothing is cached
	 * under bitmapKey the entities get null.
	 */
	public void loadClipSetImage(final HashMap<String, Integer> idMap,
			final HashMap<String, ClipEntity> clipSetEntityMap,
			final String bitmapKey) {
		for (Object key : idMap.keySet()) {
			if (bitmaps.get(key) != null) {
				continue;
			}
			Integer resId = idMap.get(key);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			Bitmap bitmap = BitmapFactory.decodeStream(context.getResources()
					.openRawResource(resId), null, options);
			bitmaps.put((String) key, bitmap);
			Log.d("LoadInfo", "ClipSetImage  " + key);
		}

		for (Object key : clipSetEntityMap.keySet()) {
			if (clipsSet.get(key) != null) {
				continue;
			}
			ClipEntity clipEntity = clipSetEntityMap.get(key);
			clipEntity.setBitmap(bitmaps.get(bitmapKey));
			clipsSet.put((String) key, clipEntity);
		}
	}

	/**
	 * The early return for an already cached sheet comes before clip registration, so a second
	 * call with the same bitmapKey registers none of its clip keys.
	 */
	public void loadClipSetImageFromAsset(Context context, String fileName,
			final HashMap<String, ClipEntity> clipSetEntityMap,
			final String bitmapKey) {
		InputStream in = null;
		Bitmap bm = null;
		try {
			{
				if (bitmaps.get(bitmapKey) != null) {
					return;
				}
				in = context.getAssets().open(fileName);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				bm = BitmapFactory.decodeStream(in, null, options);
				bitmaps.put(bitmapKey, bm);
			}

			// A sheet that fails to decode leaves its clip keys unregistered, so addClipSprite for
			// them logs and returns null.
			if (bm == null) {
				return;
			}

			Log.d("LoadInfo", "ClipSetImage  " + fileName);

			for (Object key : clipSetEntityMap.keySet()) {
				if (clipsSet.get(key) != null) {
					continue;
				}
				ClipEntity clipEntity = clipSetEntityMap.get(key);
				clipEntity.setBitmap(bitmaps.get(bitmapKey));
				clipsSet.put((String) key, clipEntity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				in = null;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Pending taps are delivered before the status switch, so a pause or resume caused by the
		// tap takes effect in this same frame.
		if (isSingleClick()) {
			onSingleClick(touchX, touchY);
		}

		// Clears no paint flags and adds anti-aliasing and bitmap filtering to every draw on this
		// canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		super.onDraw(canvas);

		// Only the started and game-over branches post another invalidate, so the paused and
		// destroyed states stop the frame loop.
		switch (status) {
		case STATUS_GAME_STARTED:
			drawGameStarted(canvas);
			break;
		case STATUS_GAME_PAUSED:
			drawGamePaused(canvas);
			break;
		case STATUS_GAME_OVER:
			drawGameOver(canvas);
			break;
		case STATUS_GAME_DESTROYED:
			break;
		}
	}

	private void drawGamePaused(Canvas canvas) {
	}

	private synchronized void drawGameStarted(Canvas canvas) {
		// Actions step before sprites are merged and drawn, so their changes show in this frame.
		actionManager.update();

		// Queued sprites join under the same lock as addSprite, and the list is resorted only when
		// something was added.
		if (spritesNeedAdded.size() > 0) {
			sprites.addAll(spritesNeedAdded);
			spritesNeedAdded.clear();
			this.updateSpritesZOrder();
		}

		removeDestroyedSprites();

		Iterator<Sprite> iter = sprites.iterator();
		while (iter.hasNext()) {
			Sprite sprite = iter.next();
			if (!sprite.isDestroyed()) {
				if (sprite instanceof TextSprite) {
					TextSprite textSprite = (TextSprite) sprite;
					// A fontColor of 0 counts as unset and falls back to white.
					if (textSprite.fontColor != 0) {
						textPaint.setColor(textSprite.fontColor);
					} else {
						textPaint.setColor(Color.WHITE);
					}
					sprite.draw(canvas, textPaint, this);
				} else {
					// Alpha in 0..1 maps to 0..255; 0.5 gives 127 after truncation.
					int alpha = (int) (sprite.alpha * 255);
					paint.setAlpha(alpha);
					sprite.draw(canvas, paint, this);
				}
			}
			// Checked again after drawing, so a sprite destroyed during its own draw is dropped in
			// this pass.
			if (sprite.isDestroyed()) {
				iter.remove();
			}
		}

		frame += 1;
		// Requests the next frame, which keeps onDraw running continuously in this state.
		postInvalidate();

		if (viewCreated == false && started == true) {
			viewCreated = true;
			onViewCreated();
		}

		// frame_start_sec starts at 0, so the first frame closes a window at once, with fps equal
		// to the frames drawn so far.
		long now = System.currentTimeMillis();
		// once per second, measure fps and derive the animation timing
		if (now - frame_start_sec > 1000) {
			fps = (frame - start_frame);
			frame_start_sec = now;
			start_frame = frame;
			// At 60 fps anim_interval becomes 5 and basic_frame 12; at 30 fps, 2.5 rounds up to 3
			// and basic_frame is 10. Below 12 fps the previous anim_interval is kept.
			if (fps >= 12) {
				Global.anim_interval = Math.round(fps / 12f);
			}
			Global.basic_frame = Math.round(fps / Global.anim_interval);
		}
	}

	public void onViewCreated() {

	}

	/**
	 * Like the started frame but without action updates, text color, alpha, fps or onViewCreated;
	 * every sprite draws with the shared paint as last configured.
	 */
	private synchronized void drawGameOver(Canvas canvas) {

		if (spritesNeedAdded.size() > 0) {
			sprites.addAll(spritesNeedAdded);
			spritesNeedAdded.clear();
			SpritesZOrderCompare spriteZOrderCompare = new SpritesZOrderCompare();
			java.util.Collections.sort(sprites, spriteZOrderCompare);
		}

		removeDestroyedSprites();

		Iterator<Sprite> iter = sprites.iterator();
		while (iter.hasNext()) {
			Sprite sprite = iter.next();
			if (!sprite.isDestroyed()) {
				sprite.draw(canvas, paint, this);
			}
			if (sprite.isDestroyed()) {
				iter.remove();
			}
		}

		frame += 1;

		postInvalidate();
	}

	/**
	 * The next onDraw stops drawing and scheduling frames; resume itself posts no invalidate, so
	 * the loop restarts only when something redraws the view.
	 */
	public void pause() {
		this.status = STATUS_GAME_PAUSED;
	}

	public void resume() {
		this.status = STATUS_GAME_STARTED;
	}

	public void restart() {
	}

	protected boolean isClickPause(float x, float y) {
		return false;
	}

	protected boolean isClickContinueButton(float x, float y) {
		return false;
	}

	protected boolean isClickRestartButton(float x, float y) {
		return false;
	}

	public void keyHomeClick() {

	}

	/**
	 * Reports a tap once doubleClickDurationTime has passed since its release with no second tap;
	 * clearing the times consumes it so it fires once. A release at 1000 ms seen by onDraw at 1300
	 * ms is reported.
	 */
	private boolean isSingleClick() {
		if (lastSingleClickTime > 0
				&& System.currentTimeMillis() - lastSingleClickTime >= doubleClickDurationTime) {
			touchDownTime = -1;
			touchUpTime = -1;
			lastSingleClickTime = -1;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true otherwise keeps the view receiving the move and up events of the same
		// gesture.
		if (!isClickable) {
			return false;
		}

		// Classifying also records touch position and times, even in states that ignore the
		// result.
		int touchType = resolveTouchType(event);

		switch (status) {
		case STATUS_GAME_DESTROYED:
			break;
		case STATUS_GAME_STARTED:
			switch (touchType) {
			case TOUCH_MOVE:
				break;
			case TOUCH_SINGLE_CLICK:
				break;
			case TOUCH_DOUBLE_CLICK:
				break;
			}
			break;

		case STATUS_GAME_PAUSED:

			// Paused frames schedule no more, so the redraw comes once the double-click window has
			// passed, when onDraw reports the pending tap.
			if (lastSingleClickTime > 0) {
				postInvalidateDelayed(doubleClickDurationTime);
			}

			break;
		case STATUS_GAME_OVER:

			if (lastSingleClickTime > 0) {
				postInvalidate();
			}

			break;
		}
		return true;
	}

	public boolean onSingleClick(float x, float y) {
		switch (status) {
		case STATUS_GAME_DESTROYED:
			break;
		case STATUS_GAME_STARTED:
			if (status == STATUS_GAME_STARTED) {
				if (isClickPause(x, y)) {
					pause();
				}
			}
			break;
		case STATUS_GAME_PAUSED:
			if (isClickContinueButton(x, y)) {
				resume();
			}
			break;
		case STATUS_GAME_OVER:
			if (isClickRestartButton(x, y)) {
				restart();
			}
			break;
		}
		// Returns false in every branch.
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}

	/**
	 * Returns -1 for events of none of the three kinds, such as a down, an early move or a slow
	 * release.
	 */
	protected int resolveTouchType(MotionEvent event) {
		int action = event.getAction();

		touchX = event.getX();
		touchY = event.getY();

		// Moves within singleClickDurationTime of the down return -1, so a tap is not reported as
		// a move.
		if (action == MotionEvent.ACTION_MOVE) {
			long duration = System.currentTimeMillis() - touchDownTime;
			if (duration > singleClickDurationTime) {
				return TOUCH_MOVE;
			}
		} else if (action == MotionEvent.ACTION_DOWN) {
			touchDownTime = System.currentTimeMillis();
		} else if (action == MotionEvent.ACTION_UP) {
			touchUpTime = System.currentTimeMillis();
			long duration = touchUpTime - touchDownTime;
			if (duration <= singleClickDurationTime) {

				// With no pending tap lastSingleClickTime is -1, so the gap is huge and this is a
				// new tap. Taps released at 1000 and 1250 ms make a double tap, and the reset
				// cancels the pending single.
				if ((touchUpTime - lastSingleClickTime) <= doubleClickDurationTime) {
					touchDownTime = -1;
					touchUpTime = -1;
					lastSingleClickTime = -1;
					return TOUCH_DOUBLE_CLICK;
				} else {
					lastSingleClickTime = touchUpTime;
					return TOUCH_SINGLE_CLICK;
				}
			}
		}
		return -1;
	}

	protected boolean isClickItemByTag(int tag, PointF anchor) {
		Sprite sprite = getSpriteByTag(tag);
		if (sprite == null) {
			return false;
		} else if (sprite.isContainsPoint(anchor)) {
			return true;
		}

		return false;
	}

	protected boolean isClickItemByTag(int tag, float x, float y) {
		return isClickItemByTag(tag, new PointF(x, y));
	}

	public AudioMediaPlayer getAudioMediaPlayer() {
		return audioMediaPlayer;
	}

	public void setAudioMediaPlayer(AudioMediaPlayer audioMediaPlayer) {
		this.audioMediaPlayer = audioMediaPlayer;
	}

	public void setLongSoundMediaPlayer(ReplayMediaPlayer longSoundMediaPlayer) {
		this.longSoundMediaPlayer = longSoundMediaPlayer;
	}

	/**
	 * Scans every entry, so when several keys map to i the last one iterated wins; with no match
	 * the initial value is returned.
	 */
	public String getMapIntegerKey(Map<String, Integer> map, Integer i) {
		String key = "";
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			if (i.equals(entry.getValue())) {
				key = entry.getKey();
			}
		}
		return key;
	}
}
