/*
 * A View that runs a game through onDraw. The status field (started, paused, over, destroyed)
 * picks what each draw does, and touch timestamps are turned into single or double clicks. start
 * decodes raw resources into bitmaps, draws the first as the background while frame is 0, then
 * marks the game started and asks for a redraw. Sprites queued by addSprite join the active list
 * during a started draw, where destroyed ones are also dropped. A single click is detected only
 * inside onDraw, once no second tap came within the double-click window, and is dispatched by
 * status.
 */
package cn.lanbedor.highlights.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.lanbedor.highlights.base.sprite.Sprite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameViewOriginal extends View {
    public static final int STATUS_GAME_STARTED = 1;
    public static final int STATUS_GAME_PAUSED = 2;
    public static final int STATUS_GAME_OVER = 3;
    public static final int STATUS_GAME_DESTROYED = 4;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_SINGLE_CLICK = 2;
    private static final int TOUCH_DOUBLE_CLICK = 3;
    /**
     * A press lasting at most 200 ms counts as a tap. A second tap released within 300 ms of the
     * first tap's release is a double click.
     */
    private static final int singleClickDurationTime = 200;// ms 屏幕单击时间
    private static final int doubleClickDurationTime = 300; // ms 屏幕双击时间
    private float fontSize = 12;
    private float fontSizeBig = 20;
    private int scrW;
    private int scrH;
    private float density;
    private int ptW;
    private int ptH;
    private float borderSize = 2;
    private float px_scale_x;
    private Context context;
    private Paint textPaint;
    private Paint paint;
    private int status;
    /**
     * drawGameStarted draws the background while this is 0, and both destroy paths reset it to 0.
     */
    private long frame;
    private long score;
    /**
     * Set after the first started draw calls drawQuestion, so that call runs only on that first
     * draw.
     */
    private boolean aQuestionMade;
    private int questionCount;
    /**
     * -1 means no pending tap. Otherwise it holds the release time of a tap still waiting for a
     * possible second tap.
     */
    private long lastSingleClickTime;
    private long touchDownTime;
    private long touchUpTime;
    private float touchX;
    private float touchY;
    /**
     * Filled by start in resIds order, and index 0 is the background.
     */
    private List<Bitmap> bitmaps;
    private List<Sprite> sprites;
    /**
     * addSprite queues sprites here, and drawGameStarted moves them into sprites.
     */
    private List<Sprite> spritesNeedAdded;

    private final int TAG_BG = 1;
    private final int TAG_HARI = 2;

    public GameViewOriginal(Context context) {
        super(context);
        this.bitmaps = new ArrayList<Bitmap>();
        this.sprites = new ArrayList<Sprite>();
        this.spritesNeedAdded = new ArrayList<Sprite>();
        // A new view starts destroyed, so onDraw draws nothing until start is called.
        this.status = STATUS_GAME_DESTROYED;
        this.frame = 0;
        this.score = 0;
        this.aQuestionMade = false;
        this.questionCount = 10;
        this.lastSingleClickTime = -1;
        this.touchDownTime = -1;
        this.touchUpTime = -1;
        this.touchX = -1;
        this.touchY = -1;
        this.context = context;
        this.init();
    }

    private void init() {
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        this.textPaint.setColor(Color.BLACK);
        // The paint's default text size is scaled by display density. For example, 12 at density 2
        // gives 24 px.
        this.fontSize = this.textPaint.getTextSize();
        this.density = getResources().getDisplayMetrics().density;
        this.fontSize *= this.density;
        this.fontSizeBig *= this.density;
        this.textPaint.setTextSize(this.fontSize);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.scrW = dm.widthPixels;
        this.scrH = dm.heightPixels;
        float px_scale_y = (float) this.scrH / 720;
        float px_scale_x = (float) this.scrW / 1280;
        // The smaller axis scale against 1280x720 is kept so content fits both ways. A 1920x1200
        // screen gives x 1.5 and y 1.667, so 1.5 is kept.
        this.px_scale_x = px_scale_y < px_scale_x ? px_scale_y : px_scale_x;
        this.borderSize *= this.density;
    }

    public void start(int[] resIds) {
        // Earlier bitmaps and sprites are released first, so a repeated start replaces the old
        // set.
        this.destroy();
        for (int resId : resIds) {
            // 背景图片以16位优化
            BitmapFactory.Options bitmapOps = new BitmapFactory.Options();
            // ARGB_4444 uses 2 bytes per pixel instead of ARGB_8888's 4.
            bitmapOps.inPreferredConfig = Bitmap.Config.ARGB_4444;
            Bitmap bitmap = BitmapFactory.decodeStream(this.context.getResources().openRawResource(resId), null, bitmapOps);
            bitmaps.add(bitmap);
        }

        this.startWhenBitmapsReady();
    }

    /**
     * 开始游戏
     */
    private void startWhenBitmapsReady() {
        this.status = STATUS_GAME_STARTED;
        this.postInvalidate();
    }

    /**
     * 重新开始
     */
    private void restart() {
        // restart keeps the decoded bitmaps. It only resets status, frame, score and sprites
        // before starting again.
        this.destroyNotRecycleBitmaps();
        this.startWhenBitmapsReady();
    }

    /**
     * 游戏暂停
     */
    public void pause() {
        this.status = STATUS_GAME_PAUSED;
    }

    /**
     * 在暂停的时候恢复
     */
    public void resume() {
        this.status = STATUS_GAME_STARTED;
    }

    public long getScore() {
        return this.score;
    }

    public void destroy() {
        this.destroyNotRecycleBitmaps();
        // Bitmaps are recycled only here. Afterwards the list is empty, and start must decode
        // again before anything is drawn.
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        this.bitmaps.clear();
    }

    /**
     * 销毁对象,不回收bitmap
     */
    public void destroyNotRecycleBitmaps() {
        this.status = STATUS_GAME_DESTROYED;
        this.frame = 0;
        this.score = 0;
        // 将所有sprite销毁
        for (Sprite sprite : this.sprites) {
            // Sprites still queued in spritesNeedAdded are neither destroyed nor removed here.
            sprite.destroy();
        }
        this.sprites.clear();
    }

    public void addSprite(Sprite sprite) {
        this.spritesNeedAdded.add(sprite);
    }

    public void addScore(int points) {
        this.score += points;
    }

    public int getStatus() {
        return this.status;
    }

    public float getDensity() {
        return this.density;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A pending tap is reported only on a redraw at least 300 ms after its release.
        if (this.isSingleClick()) {
            this.onSingleClick(this.touchX, this.touchY);
        }

        super.onDraw(canvas);
        // STATUS_GAME_DESTROYED matches no branch, so nothing is drawn.
        if (this.status == STATUS_GAME_STARTED) {
            this.drawGameStarted(canvas);
        } else if (this.status == STATUS_GAME_PAUSED) {
            this.drawGamePaused(canvas);
        } else if (this.status == STATUS_GAME_OVER) {
            this.drawGameOver(canvas);
        }
    }

    private void drawGameStarted(Canvas canvas) {

        if (this.frame == 0) {
            drawBackgroundImage(canvas);
            this.setHariAnim(canvas, 6);
        }

        //first time draw question

        if (this.aQuestionMade == false) {
            this.drawQuestion(canvas);
            this.aQuestionMade = true;
        }


        // 如果每帧都有需要增加的sprite则都添加进来

        if (this.spritesNeedAdded.size() > 0) {
            // Queued sprites join before destroyed ones are pruned in the same draw.
            this.sprites.addAll(this.spritesNeedAdded);
            this.spritesNeedAdded.clear();
        }

        this.removeDestroyedSprites();
    }

    private Sprite drawBackgroundImage(Canvas canvas) {
        // start must have decoded at least one bitmap, otherwise get(0) throws
        // IndexOutOfBoundsException.
        Bitmap bitmapBg = this.bitmaps.get(0);
        Sprite spriteBg = new Sprite(bitmapBg, this.TAG_BG);
        spriteBg.setX(0);
        spriteBg.setY(0);
        spriteBg.draw(canvas, this.paint, this);
        return spriteBg;
    }

    private void setHariAnim(Canvas canvas, int diff) {

    }

    private void removeDestroyedSprites() {
        Iterator<Sprite> iterator = this.sprites.iterator();
        while (iterator.hasNext()) {
            Sprite sprite = iterator.next();
            if (sprite.isDestroyed()) {
                // Removal goes through the iterator, because list.remove during a for-each would
                // throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    private boolean isClickPause(float x, float y) {
        return false;
    }

    private void drawGamePaused(Canvas canvas) {

    }

    private void drawQuestion(Canvas canvas) {

    }

    private void drawGameOver(Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are parsed in every status, so click timestamps advance even while the game
        // runs. The returned type is not used here.
        this.resolveTouchType(event);
        if (this.status == STATUS_GAME_STARTED) {
            // do nothing
        } else if (this.status == STATUS_GAME_PAUSED) {
            // While paused or over, a pending tap triggers a redraw once the double-click window
            // has passed, so onDraw reports the single click.
            if (this.lastSingleClickTime > 0) {
                this.postInvalidateDelayed(doubleClickDurationTime);
            }

        } else if (this.status == STATUS_GAME_OVER) {
            if (this.lastSingleClickTime > 0) {
                this.postInvalidateDelayed(doubleClickDurationTime);
            }
        }
        // Returning true consumes the event, so the view keeps receiving MOVE and UP events for
        // the gesture.
        return true;
    }

    /**
     * 解析是否单击、双击,并处理
     *
     * @param event
     */
    private int resolveTouchType(MotionEvent event) {
        int touchType = -1;

        int action = event.getAction();
        this.touchX = event.getX();
        this.touchY = event.getY();
        switch (action) {
            case (MotionEvent.ACTION_MOVE):
                long curTime = System.currentTimeMillis();
                // A move counts only once the press has lasted over 200 ms. With touchDownTime at
                // -1, any move qualifies.
                if (curTime - this.touchDownTime > singleClickDurationTime) {
                    touchType = TOUCH_MOVE;
                }
                break;

            case (MotionEvent.ACTION_DOWN):
                this.touchDownTime = System.currentTimeMillis();
                break;
            case (MotionEvent.ACTION_UP):
                this.touchUpTime = System.currentTimeMillis();
                // Take a press down at 1000 and up at 1150: that is a tap (150 ≤ 200). If the
                // previous tap was released at 900, then 1150 - 900 = 250 ≤ 300, so it is a double
                // click and all times reset. Otherwise lastSingleClickTime becomes 1150.
                if (this.touchUpTime - this.touchDownTime <= singleClickDurationTime) {
                    //first: 单击
                    if (this.touchUpTime - this.lastSingleClickTime <= doubleClickDurationTime) {
                        //第二次单击在双击间隔时间内，视为双击
                        touchType = TOUCH_DOUBLE_CLICK;
                        this.touchDownTime = -1;
                        this.touchUpTime = -1;
                        this.lastSingleClickTime = -1;
                    } else {
                        this.lastSingleClickTime = this.touchUpTime;
                    }
                }
                break;
        }

        return touchType;
    }

    private boolean isSingleClick() {
        boolean singleClick = false;
        if (this.lastSingleClickTime > 0) {
            long curTime = System.currentTimeMillis();
            // For a tap released at 1150, a draw at 1400 keeps waiting, while a draw at 1450
            // reports it. Clearing the timestamps then makes it fire only once.
            if (curTime - this.lastSingleClickTime >= doubleClickDurationTime) {
                singleClick = true;
                this.touchDownTime = -1;
                this.touchUpTime = -1;
                this.lastSingleClickTime = -1;
            }
        }
        return singleClick;
    }

    private boolean isClickContinueButton(float x, float y) {
        return false;
    }

    private boolean isClickRestartButton(float x, float y) {
        return false;
    }

    private void onSingleClick(float x, float y) {
        // The click is dispatched by status: a pause check while running, a continue check while
        // paused and a restart check when over.
        if (this.status == STATUS_GAME_STARTED) {

            if (this.status == STATUS_GAME_STARTED) {
                if (this.isClickPause(x, y)) {
                    this.pause();
                }
            }

        } else if (this.status == STATUS_GAME_PAUSED) {
            if (this.isClickContinueButton(x, y)) {
                this.resume();
            }

        } else if (this.status == STATUS_GAME_OVER) {
            if (this.isClickRestartButton(x, y)) {
                this.restart();
            }
        }
    }
}
