/*
 * Runs one lesson as a fixed sequence of screens: a loading view while data and sounds load, then
 * a first exercise, a second exercise and a report, each built in turn as the shared gameView.
 * onCreate parses lesson.json on a worker thread and finds the lesson's two exercise types and
 * question count. It then loads the per-question sounds from pack storage, then the shared
 * feedback sounds from assets, and finally calls setLessonRes. lesson_step is the shared cursor:
 * setLessonRes builds the screen for the current step, and finishExam advances it and schedules
 * the next setLessonRes behind the loading view.
 */
package cn.lanbedor.highlights.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.LoadingView;
import cn.lanbedor.highlights.bean.Lesson;
import cn.lanbedor.highlights.constant.PackData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LessonActivity extends GameActivity {
    /**
     * Question count for the lesson; it sizes the sound list and is added to score_total once per
     * exercise step.
     */
    int word;
    /**
     * Exercise type codes for steps 1 and 2; setLessonRes maps codes 1 to 4 onto Exam1View to
     * Exam4View.
     */
    int ex1type;
    int ex2ftype;

    private ArrayList<Lesson> lessonDatas;
    /**
     * Step cursor: 1 and 2 are the exercises, 3 is the report and 4 ends the sequence. It stays 0
     * if no entry in lesson.json matches, and then setLessonRes falls back to exercise type 1
     * without adding to score_total.
     */
    private int lesson_step;
    private int lesson;
    private boolean mixtest;

    private AudioMediaPlayer audioMediaPlayer = new AudioMediaPlayer();
    private LoadingView loadingView;

    /**
     * score is read as a raw point count when step 3 arrives and is then overwritten with a 0–100
     * percentage; score_total is the maximum raw points of the exercises actually shown.
     */
    public int score;
    public int score_total;

    public static Intent newIntent(Context context, int lesson, boolean mix) {
        Intent intent = new Intent(context, LessonActivity.class);
        intent.putExtra("lesson", lesson);
        intent.putExtra("mix", mix);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        score = 0;
        score_total = 0;

        // Missing extras fall back to lesson 1 and a non-mixed run.
        lesson = getIntent().getIntExtra("lesson", 1);
        mixtest = getIntent().getBooleanExtra("mix", false);

        loadingView = new LoadingView(this);
        loadingView.start();
        setContentView(loadingView);

        // Parsing and sound loading run off the UI thread so the loading view keeps animating
        // meanwhile.
        Thread postThread = new Thread() {
            @Override
            public void run() {
                lessonDatas = Global.parseLessonData(LessonActivity.this, "lesson.json");

                // The lookup and sound loading below run only when mix is false.
                if (!mixtest) {
                    // 15 lessons per unit
                    int unit = (lesson - 1) / 15 + 1;
                    // For example, lesson 17 gives unit 2 and lesson_id 2, while lesson 15 gives
                    // unit 1 and lesson_id 15.
                    int lesson_id = (lesson - 1) % 15 + 1;
                    // Takes the first entry whose lesson number matches; the break keeps later
                    // duplicates from overriding it.
                    for (int i = 0; i < lessonDatas.size(); i++) {
                        if (lessonDatas.get(i).getLesson() == lesson) {
                            lesson_step = 1;
                            ex1type = lessonDatas.get(i).getExam1();
                            ex2ftype = lessonDatas.get(i).getExam2();
                            word = lessonDatas.get(i).getWord();
                            break;
                        }
                    }

                    HashMap<String, String> sound_list = new HashMap<>();
                    // For lesson 17 and q = 0 this maps qa_k2_2_1.mp3 to k2/qa_k2_2_1.mp3, and
                    // likewise for qb; answer sounds are added only when the second exercise is
                    // type 3.
                    for (int q = 0; q < word; q++) {
                        String qa_sound = "qa_k" + unit + "_" + lesson_id + "_" + (q + 1) + ".mp3";
                        sound_list.put(qa_sound, "k" + unit + "/" + qa_sound);
                        String qb_sound = "qb_k" + unit + "_" + lesson_id + "_" + (q + 1) + ".mp3";
                        sound_list.put(qb_sound, "k" + unit + "/" + qb_sound);
                        if (ex2ftype == 3) {
                            String an_sound = "an_k" + unit + "_" + lesson_id + "_" + (q + 1) + ".mp3";
                            sound_list.put(an_sound, "k" + unit + "/" + an_sound);
                        }
                    }

                    // The two loads are chained through callbacks so setLessonRes runs only after
                    // both the pack sounds and the bundled feedback sounds are ready.
                    audioMediaPlayer.loadSoundListFromStorage(LessonActivity.this, sound_list, PackData.pack_storage,
                            new AudioMediaPlayer.AudioMediaCallback() {
                                @Override
                                public void onSoundLoadFinish() {
                                    HashMap<String, String> sound_list = new HashMap<>();
                                    sound_list.put("star.mp3", "star.mp3");
                                    sound_list.put("playtime.mp3", "playtime.mp3");
                                    sound_list.put("good1.mp3", "good1.mp3");
                                    sound_list.put("good2.mp3", "good2.mp3");
                                    sound_list.put("good3.mp3", "good3.mp3");
                                    sound_list.put("good4.mp3", "good4.mp3");
                                    sound_list.put("good5.mp3", "good5.mp3");
                                    sound_list.put("good6.mp3", "good6.mp3");
                                    sound_list.put("good7.mp3", "good7.mp3");
                                    sound_list.put("wrong1.mp3", "wrong1.mp3");
                                    sound_list.put("wrong2.mp3", "wrong2.mp3");
                                    sound_list.put("wrong3.mp3", "wrong3.mp3");
                                    audioMediaPlayer.loadSoundListFromStorage(LessonActivity.this, sound_list, "asset",
                                            new AudioMediaPlayer.AudioMediaCallback() {
                                                @Override
                                                public void onSoundLoadFinish() {
                                                    audioMediaPlayer.playBgm(LessonActivity.this, R.raw.exercise_bgm);
                                                    setLessonRes();
                                                }
                                            });
                                }
                            });
                }

            }
        };
        postThread.start();
    }


    /**
     * Builds the view for the current step and hands it to the UI thread. Steps 1 and 2 add word
     * to score_total before their exercise is shown, so the report divides by the points of every
     * exercise presented.
     */
    void setLessonRes() {
        int next_exam = 1;
        if (lesson_step == 1) {
            next_exam = ex1type;
            score_total += word;
        } else if (lesson_step == 2) {
            next_exam = ex2ftype;
            score_total += word;
        }
        if (lesson_step == 3) {
            int raw_score = score;
            // Example: raw score 15 of a total of 20 gives score 75 and star (int) 2.25 = 2, and a
            // full score gives 3 stars. With 0 of 0 the float division yields NaN, which casts to
            // 0.
            score = (int)((float)raw_score / (float)score_total * 100.0f);
            int star = (int)((float)raw_score / (float)score_total * 3.0f);
            gameView = new ReportView(this, lesson, word, score, star);
            gameView.setAudioMediaPlayer(audioMediaPlayer);
            gameView.onSoundLoadFinish();
            ((ReportView) gameView).loadExamRes();
        } else if (next_exam == 1) {
            gameView = new Exam1View(this, lesson, word);
            gameView.setAudioMediaPlayer(audioMediaPlayer);
            gameView.onSoundLoadFinish();
            ((Exam1View) gameView).loadExamRes();
        } else if (next_exam == 2) {
            int unit = (lesson - 1) / 15 + 1;
            int lesson_id = (lesson - 1) % 15 + 1;
            String filename = "exam_k" + unit + "_" + lesson_id + ".json";

            String exam_filepath = PackData.pack_storage + "/k" + unit + "/" + filename;
            File e_file = new File(exam_filepath);
            // A missing exam file skips the second exercise: its points are taken back out of
            // score_total so the report is not lowered, and finishExam moves on to the report
            // step.
            if (!e_file.exists()) {
                Log.d(TAG, "缺乏:" + exam_filepath);
                Toast.makeText(this, "k" + unit + "," + lesson_id + " 课程包缺乏数据文件", Toast.LENGTH_SHORT).show();
                score_total -= word;
                finishExam();
                return;
            }
            gameView = new Exam2View(this, lesson, word);
            gameView.setAudioMediaPlayer(audioMediaPlayer);
            gameView.onSoundLoadFinish();
            ((Exam2View) gameView).loadExamRes();
        } else if (next_exam == 3) {
            gameView = new Exam3View(this, lesson, word);
            gameView.setAudioMediaPlayer(audioMediaPlayer);
            gameView.onSoundLoadFinish();
            ((Exam3View) gameView).loadExamRes();
        } else if (next_exam == 4) {
            gameView = new Exam4View(this, lesson, word);
            gameView.setAudioMediaPlayer(audioMediaPlayer);
            gameView.onSoundLoadFinish();
            ((Exam4View) gameView).loadExamRes();
        }
        // setLessonRes is reached from the sound-load callback and from a delayed handler, so the
        // view swap is always posted to the UI thread. The null check covers a type code outside 1
        // to 4, for which no view is built.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameView != null) {
                    gameView.start();
                    setContentView(gameView);
                    gameView.invalidate();
                    gameView.requestFocus();
                }
            }
        });
    }


    /**
     * Advances lesson_step after a screen ends. From steps 1 and 2 it shows the loading view
     * again, drops the finished view and builds the next screen 3.5 seconds later. When the report
     * ends (step 4) it releases and destroys both views instead.
     */
    void finishExam() {
        lesson_step++;
        if (lesson_step == 4) {
            if (loadingView != null) {
                loadingView.releaseMediaPlayer();
                loadingView.destroy();
                loadingView = null;
            }
            if (gameView != null) {
                gameView.releaseMediaPlayer();
                gameView.destroy();
                gameView = null;
            }
        } else {
            if (loadingView != null) {
                loadingView.start();
                setContentView(loadingView);
            }
            if (gameView != null) {
                gameView.destroy();
                gameView = null;
            }
            // new Handler() binds to the calling thread's looper, so finishExam must be called
            // from a thread that has one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLessonRes();
                }
            }, 3500);
        }
    }


    @Override
    protected void onPause() {
        // Pausing runs the back-press path, so any back handling in the superclass also fires
        // whenever the lesson leaves the foreground.
        onBackPressed();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
