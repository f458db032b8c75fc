/*
 * Runs a ten-question mixed test drawn from five randomly chosen readable lesson packs, two
 * questions each, then shows a score report. onCreate builds the question list on a background
 * thread and loads the shared sounds. The sound-load callback calls setLessonRes, which builds the
 * view for the question at exam_index or, once all ten are done, the report. finishExam advances
 * exam_index and rebuilds, replayExam restarts from the first question with the same list, and
 * gotoVoc releases both views and leaves for the vocabulary screen.
 */
package cn.lanbedor.highlights.mixlesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.LoadingView;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.bean.Lesson;
import cn.lanbedor.highlights.bean.MixExam;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.main.VocActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MixLessonActivity extends GameActivity {
    /**
     * Index into mixExams of the question being shown; a value equal to exam_total means the
     * report.
     */
    private int exam_index;
    /**
     * Read by setLessonRes as the count of right answers, then overwritten there with a percentage
     * for the report; replayExam resets it to 0.
     */
    public int score;
    /**
     * Divisor for the percentage and the star count; always set equal to exam_total.
     */
    public int score_total;
    private ArrayList<Lesson> lessonDatas;
    private int exam_total;

    private LoadingView loadingView;
    private AudioMediaPlayer audioMediaPlayer = new AudioMediaPlayer();
    /**
     * Slots 2k and 2k+1 hold the two questions for the k-th chosen lesson.
     */
    private MixExam[] mixExams;

    public static Intent newIntent(Context context, int lesson_num, boolean mix) {
        Intent intent = new Intent(context, MixLessonActivity.class);
        intent.putExtra("lesson", lesson_num);
        intent.putExtra("mix", mix);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        score = 0;
        exam_total = 10;
        score_total = exam_total;
        exam_index = 0;
        mixExams = new MixExam[exam_total];

        loadingView = new LoadingView(this);
        // The loading view stays on screen until the first question's resources finish loading.
        loadingView.start();
        setContentView(loadingView);

        new Thread() {
            public void run() {
                lessonDatas = Global.parseLessonData(MixLessonActivity.this, "lesson.json");

                // 创建可读课程顺序序列
                ArrayList<Integer> canReadPackNums = new ArrayList<>();
                // Pack numbers are stored 1-based, so pack index 0 becomes lesson 1.
                for (int i = 0; i < PackData.packCount; i++)
                    if (PackData.canReadPack[i])
                        canReadPackNums.add(i+1);

                // 随机选取5个课程包，每个课程包出2道测评题
                Integer numsOrder[] = Global.disorderArray(canReadPackNums.size());
                // The first five entries of the shuffled index order pick the packs, so at least
                // five readable packs are needed.
                int mixLessonOrder[] = new int[5];
                for (int i=0; i<5; ++i) {
                    mixLessonOrder[i] = canReadPackNums.get(numsOrder[i]);
                }

                // exam_total*0.5 is 5, one pass per chosen lesson; each lesson is looked up by
                // number in lessonDatas.
                for (int k=0; k<exam_total*0.5; ++k) {
                    for (int i = 0; i < lessonDatas.size(); i++) {
                        if (lessonDatas.get(i).getLesson() == mixLessonOrder[k]) {
                            int exam1 = lessonDatas.get(i).getExam1();
                            int exam2 = lessonDatas.get(i).getExam2();
                            int word = lessonDatas.get(i).getWord();

                            // Shuffle the lesson's word positions and keep the first two, made
                            // 1-based, as the words for its two questions; numsOrder can be reused
                            // because the pack picks already sit in mixLessonOrder.
                            Integer cur_word_disorder[] = Global.disorderArray(word);
                            numsOrder[0] = cur_word_disorder[0] + 1;
                            numsOrder[1] = cur_word_disorder[1] + 1;
                            // Fifteen lessons per unit: lesson 17 gives unit 16/15+1 = 2 and
                            // classno 16%15+1 = 2.
                            int unit = (mixLessonOrder[k] - 1)/15 + 1;
                            int classno = (mixLessonOrder[k] - 1)%15 + 1;

                            mixExams[k*2] = new MixExam();
                            mixExams[k*2].setUnit(unit);
                            mixExams[k*2].setClassno(classno);
                            mixExams[k*2].setExam(exam1);
                            mixExams[k*2].setWord(word);
                            mixExams[k*2].setOrder(numsOrder[0]);
                            mixExams[k*2].setLesson(lessonDatas.get(i).getLesson());

                            mixExams[k*2 + 1] = new MixExam();
                            mixExams[k*2 + 1].setUnit(unit);
                            mixExams[k*2 + 1].setClassno(classno);
                            mixExams[k*2 + 1].setExam(exam2);
                            mixExams[k*2 + 1].setOrder(numsOrder[1]);
                            mixExams[k*2 + 1].setWord(word);
                            mixExams[k*2 + 1].setLesson(lessonDatas.get(i).getLesson());
                            break;
                        }
                    }
                }

                // Keys and file names are the same; the map is handed to loadSoundListFromStorage
                // with the "asset" source.
                HashMap<String, String> sounds_map = new HashMap<String, String> ();

                sounds_map.put("star.mp3", "star.mp3");
                sounds_map.put("playtime.mp3", "playtime.mp3");

                sounds_map.put("good1.mp3", "good1.mp3");
                sounds_map.put("good2.mp3", "good2.mp3");
                sounds_map.put("good3.mp3", "good3.mp3");
                sounds_map.put("good4.mp3", "good4.mp3");
                sounds_map.put("good5.mp3", "good5.mp3");
                sounds_map.put("good6.mp3", "good6.mp3");
                sounds_map.put("good7.mp3", "good7.mp3");

                sounds_map.put("wrong1.mp3", "wrong1.mp3");
                sounds_map.put("wrong2.mp3", "wrong2.mp3");
                sounds_map.put("wrong3.mp3", "wrong3.mp3");

                // The first question is built only from this callback, after the sound load
                // reports finished.
                audioMediaPlayer.loadSoundListFromStorage(MixLessonActivity.this, sounds_map, "asset", new AudioMediaPlayer.AudioMediaCallback() {
                    @Override
                    public void onSoundLoadFinish() {
                        setLessonRes();
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the loading view, drops the current view and rebuilds from question 1; mixExams is not
     * regenerated, so the same ten questions repeat.
     */
    public void replayExam() {
        if(loadingView != null) {
            loadingView.start();
            setContentView(loadingView);
        }

        if(gameView != null)
            gameView.destroy();

        score = 0;
        exam_index = 0;

        setLessonRes();
    }

    public void gotoVoc() {
        // Releases both views before starting the vocabulary screen with argument 1 and closing
        // this activity.
        repleaseAll();

        Intent intent = new Intent(VocActivity.newIntent(MixLessonActivity.this, 1));
        // FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from being called on this activity
        // for the switch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the view for exam_index and starts its resource load; the shared callback puts it on
     * screen on the UI thread when loading ends.
     */
    void setLessonRes() {
        SpriteView.SpriteLoadingCallback callback = new SpriteView.SpriteLoadingCallback() {
            public void onResLoadingEnd() {
                super.onResLoadingEnd();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // gameView is read when loading ends, so it shows whichever view was
                        // assigned last.
                        if (gameView != null) {
                            gameView.start();
                            setContentView(gameView);
                            gameView.invalidate();
                            gameView.requestFocus();
                        }
                    }
                });
            }
        };

        if(exam_index == exam_total){
            int right_count = score;
            // Example: 7 right of 10 gives score 70 and stars (int)(0.7*3) = 2; 10 right gives 3
            // stars, 3 right gives 0.
            score = (int)((float)right_count/(float)score_total*100f);
            gameView = new MixReportView(this, score, (int)((float)right_count/(float)score_total*3f));
            gameView.setAudioMediaPlayer(audioMediaPlayer);
            gameView.onSoundLoadFinish();
            ((MixReportView)gameView).loadExamRes(callback);
        }

        // The two tests cannot both hold, so at most one view is built per call.
        if(exam_index < exam_total){
            MixExam curMixExam = mixExams[exam_index];
            int exam = curMixExam.getExam();
            int lesson = curMixExam.getLesson();
            int word = curMixExam.getWord();
            int order = curMixExam.getOrder();
            Log.d(TAG, "lesson:" + lesson + " cur word:" + order + " exam:" + exam);

            // exam is the lesson's exam1 or exam2 value and selects one of four question views.
            if (exam == 1) {
                gameView = new MixExam1View(MixLessonActivity.this, lesson, word, order, exam_index + 1);
                gameView.setAudioMediaPlayer(audioMediaPlayer);
                gameView.onSoundLoadFinish();
                ((MixExam1View)gameView).loadExamRes(callback);
            } else if (exam == 2) {
                int unit = (lesson-1)/15 + 1;
                int classno = (lesson-1)%15+1;
                String json = "exam_k" + unit + "_" + classno + ".json";
                String json_path = PackData.pack_storage + "/k" + unit + "/" + json;
                // A missing data file skips the question: after a toast naming the pack,
                // finishExam advances exam_index and builds the next one.
                if ( !new File(json_path).exists() ) {
                    Log.d(TAG, "缺乏:" + json_path);
                    Toast.makeText(this, "k" + unit + "," + classno + " 课程包缺乏数据文件", Toast.LENGTH_SHORT).show();
                    finishExam();
                    return;
                }

                gameView = new MixExam2View(MixLessonActivity.this, lesson, word, order, exam_index + 1);
                gameView.setAudioMediaPlayer(audioMediaPlayer);
                gameView.onSoundLoadFinish();
                ((MixExam2View)gameView).loadExamRes(callback);
            } else if (exam == 3){
                gameView = new MixExam3View(MixLessonActivity.this, lesson, word, order, exam_index + 1);
                gameView.setAudioMediaPlayer(audioMediaPlayer);
                gameView.onSoundLoadFinish();
                ((MixExam3View)gameView).loadExamRes(callback);
            }else  if(exam == 4){
                gameView = new MixExam4View(MixLessonActivity.this, lesson, word, order, exam_index + 1);
                gameView.setAudioMediaPlayer(audioMediaPlayer);
                gameView.onSoundLoadFinish();
                ((MixExam4View)gameView).loadExamRes(callback);
            }
        }
    }

    /**
     * Destroys the loading and current views and clears both fields, so later calls skip them.
     */
    void repleaseAll() {
        if(loadingView != null) {
            loadingView.releaseMediaPlayer();
            loadingView.destroy();
            loadingView = null;
        }

        if(gameView != null) {
            gameView.releaseMediaPlayer();
            gameView.destroy();
            gameView = null;
        }
    }

    /**
     * Moves past the current question; setLessonRes also calls it for a question skipped for
     * missing data.
     */
    void finishExam(){
        exam_index++;
        // exam_total + 1 is past the report, which never calls finishExam (it replays the test or
        // opens the vocabulary book).
        if(exam_index == exam_total + 1) {
            repleaseAll();
        } else {
            if(loadingView != null) {
                loadingView.start();
                setContentView(loadingView);
            }

            // Keep the old view so it is destroyed only after setLessonRes has put the new one
            // into gameView; destroying gameView afterwards would hit the new view.
            SpriteView view = gameView;
            setLessonRes();
            if(view != null) {
                view.destroy();
            }
        }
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
