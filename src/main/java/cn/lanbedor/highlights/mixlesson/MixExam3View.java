package cn.lanbedor.highlights.mixlesson;

import android.content.Context;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.lesson.Exam3View;

/**
 * Exam3View (four-piece picture puzzle) as one question of the mixed test: one word (cur_word),
 * background bg4 with the question badge, pack sounds loaded on demand, and after the last
 * piece the score goes to MixLessonActivity, which moves on to the next question.
 */
public class MixExam3View extends Exam3View {
	final int TAG_QUE_TAG = 800;

	int curexam;
	SpriteView.SpriteLoadingCallback callback;

	public MixExam3View(Context context, int lesson, int word, int cur_word, int curexam) {
		super(context, lesson, word);
		this.curexam = curexam;
		this.cur_word = cur_word;
		bg_name = "bg4.png";
		bg_id = R.drawable.bg4;
	}

	// Exam3View loads on a worker thread and calls setExam there once sounds are loaded; the
	// callback is called from setExam below.
	public void loadExamRes(SpriteView.SpriteLoadingCallback callback) {
		this.callback = callback;
		loadExamRes();
	}

	// Called once per view: nextWord below ends the question instead of setting the next word.
	@Override
	protected void setExam() {
		super.setExam();
		addClipSprite("numbg.png", TAG_QUE_TAG, 970, 39, true);
		addClipSprite("banner_ex.png", TAG_QUE_TAG + 1, 1160, 39, true);
		addClipSprite("num" + curexam + ".png", TAG_QUE_TAG + 2, 940, 39, true);
		callback.onResLoadingEnd();
	}

	@Override
	protected void play_que() {
		Global.playQueSound(context, audioMediaPlayer, unit, classno, cur_word);
	}

	@Override
	protected void play_ans() {
		Global.playAnsSound(context, audioMediaPlayer, unit, classno, cur_word);
	}

	@Override
	protected void nextWord() {
		cur_word++;
		// Scores only if no wrong piece was pressed on this question.
		if (first_right) {
			((MixLessonActivity) getContext()).score++;
		}
		((MixLessonActivity) getContext()).finishExam();
	}
}
