/*
 * Holds app-wide static settings and helpers: a shuffled index array, JSON loaders that turn pay,
 * version, word, lesson and exercise files into lists of beans, and three players for per-lesson
 * audio. Each loader reads the whole stream into a byte array sized by available(), decodes it as
 * UTF-8, picks one top-level array by key and copies fixed fields of each element into a new bean.
 * Word and lesson data come from the app's assets, though lessons prefer a copy in the files
 * directory; the other loaders take a plain file path. The sound helpers build a file name from
 * book, lesson and item numbers and check PackData.canReadPack for that lesson. They then play a
 * sound the player already holds, or load it from the book's folder under the files directory and
 * play it once loading finishes.
 */
package cn.lanbedor.highlights.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import cn.lanbedor.highlights.bean.Exam2;
import cn.lanbedor.highlights.bean.Lesson;
import cn.lanbedor.highlights.bean.PayConf;
import cn.lanbedor.highlights.bean.Version;
import cn.lanbedor.highlights.bean.Voc;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//全局变量 全局设置
public class Global {

    /**
     * Public, static and mutable, so any class can read or overwrite these shared settings at run
     * time; the values here are only the starting defaults.
     */
    public static float    g_sx_rate    = 1f;
    public static float    g_sy_rate    = 1f;
    public static int      anim_interval = 5;
    public static int      basic_frame  = 20;
    public static boolean   lowMemory    = false;

    /**
     * 利用产生随机数的方法产生随机数数组
     *
     * @param arrayLength 产生的数组长度
     * @return 返回产生的随机数组
     */
    public static Integer[] disorderArray(int arrayLength) {
        // Fills a list with 0 to arrayLength-1, shuffles it and copies it into an array of exactly
        // that length, so each index appears once; for 4 the result might be [2, 0, 3, 1]. A
        // length of 0 gives an empty array, and a negative length throws
        // NegativeArraySizeException at this line.
        Integer[] array = new Integer[arrayLength];
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < arrayLength; i++) {
            list.add(i);
        }
        // list的排序方法底层就是Random()
        Collections.shuffle(list);
        // The array is already the right size, so toArray fills it in place and the returned array
        // holds the shuffled order.
        list.toArray(array);
        return array;
    }

    //获取pay的配置信息json数据
    public static ArrayList<PayConf> parsePayConfData(String filepath) {
        // Created before any reading, so every failure path in this loader returns a list,
        // possibly empty, rather than null, unlike the other loaders below.
        ArrayList<PayConf> payConfs = new ArrayList<>();
        try {
            File file = new File(filepath);


            String json = "";

            InputStream inputStream;

            inputStream = new BufferedInputStream(new FileInputStream(file));

            // The buffer is sized by available() and filled by a single read() before the bytes
            // are decoded as UTF-8.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            json = new String(b, "utf-8");
            inputStream.close();

            try {
                JSONObject jsonObject = new JSONObject(json); // 转成json对象
                // The background URL is read once at the top level and copied into every PayConf.
                // If the key is missing, getString throws before the loop, and the empty list is
                // returned from the end of the method.
                String bgurl = jsonObject.getString("pay_bg_url");

                JSONArray array = jsonObject.getJSONArray("pay_config");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object != null) {
                            PayConf payConf = new PayConf();

                            // Each element needs both lid and open_pay. A missing one throws
                            // JSONException and ends the loop, but entries added before it stay in
                            // payConfs, which is still returned at the end; for example, a bad
                            // third element yields a list of two.
                            payConf.setLid(object.getInt("lid"));
                            payConf.setOpen_pay(object.getBoolean("open_pay"));
                            if (bgurl != null) {
                                payConf.setPaybgurl(bgurl);
                            }
                            payConfs.add(payConf);
                        }
                    }
                    return payConfs;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return payConfs;
    }

    //获取版本信息json数据
    public static ArrayList<Version> parseVersionData(String filepath) {

        try {
            File file = new File(filepath);


            // Declared inside the try, so any IOException or JSONException makes this method
            // return null instead of a list.
            ArrayList<Version> Versions = new ArrayList<>();
            String json = "";

            InputStream inputStream;

            inputStream = new BufferedInputStream(new FileInputStream(file));

            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            json = new String(b, "utf-8");
            inputStream.close();

            try {
                JSONObject jsonObject = new JSONObject(json); // 转成json对象
                JSONArray array = jsonObject.getJSONArray("version_config");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object != null) {
                            Version VersionInfo = new Version();
                            // Every element needs config_name, version_code and max_res_page; the
                            // last is stored through setMaxPage. A missing key throws and the
                            // whole call returns null, discarding entries already parsed.
                            VersionInfo.setConfigName(object.getString("config_name"));
                            VersionInfo.setVersionCode(object.getInt("version_code"));
                            VersionInfo.setMaxPage(object.getInt("max_res_page"));
                            Versions.add(VersionInfo);
                        }
                    }
                }
                return Versions;
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    //获取单词列表的josn 数据
    public static ArrayList<Voc> parseVocData(final Context context,
                                              String filName) {
        // The file name is resolved against the app's bundled assets, not the file system.
        AssetManager am = context.getAssets();

        try {
            ArrayList<Voc> vocs = new ArrayList<>();
            String json = "";
            InputStream inputStream;

            inputStream = am.open(filName);


            // Same whole-stream read as the other loaders: one buffer sized by available(), one
            // read(), UTF-8 decode.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            json = new String(b, "utf-8");
            inputStream.close();

            try {
                JSONObject jsonObject = new JSONObject(json); // 转成json对象
                JSONArray array = jsonObject.getJSONArray("voc");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object != null) {
                            Voc v = new Voc();
                            v.setWord(object.getString("word"));
                            v.setNo(object.getInt("no"));
                            v.setOrder(object.getInt("order"));
                            // The JSON key "class" is stored through setClassNo; every key from
                            // word to page is required, and a missing one makes the call return
                            // null.
                            v.setClassNo(object.getInt("class"));
                            v.setUnit(object.getInt("unit"));
                            v.setPage(object.getInt("page"));
                            // "show" is optional. When present, the raw text is kept and also
                            // split on commas into ints, so "3,7,12" gives [3, 7, 12]. A part that
                            // is not a number throws NumberFormatException, which neither catch
                            // block handles, so it reaches the caller.
                            if (object.has("show")) {
                                v.setShow(object.getString("show"));
                                String[] vs = object.getString("show").split(",");
                                int[] no = new int[vs.length];
                                for (int j = 0; j < vs.length; j++) {
                                    no[j] = Integer.parseInt(vs[j]);
                                }

                                v.setShowChat(no);
                            }

                            vocs.add(v);
                        }
                    }
                }
                return vocs;
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    //获取列表的josn 数据
    public static ArrayList<Lesson> parseLessonData(final Context context,
                                                    String filName) {

        // A lesson.json saved in the app's files directory takes precedence; the filName argument
        // is only used as an asset name when that file is absent.
        String sdpath = context.getFilesDir() + "/" + "lesson.json";

        boolean ex = FileUtil.isFileExist(sdpath);

        AssetManager am = context.getAssets();

        try {

            ArrayList<Lesson> lessons = new ArrayList<>();
            String json = "";
            InputStream inputStream;

            if (ex) {
                File file = new File(sdpath);
                inputStream = new BufferedInputStream(new FileInputStream(file));
            } else {
                inputStream = am.open(filName);
            }

            // The read is the same whichever source was chosen at the branch above.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            json = new String(b, "utf-8");
            inputStream.close();

            try {
                JSONObject jsonObject = new JSONObject(json); // 转成json对象
                // Elements of "less_set" must each carry integer lesson, exam1, exam2 and word
                // values; any missing key makes the call return null.
                JSONArray array = jsonObject.getJSONArray("less_set");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object != null) {
                            Lesson l = new Lesson();
                            l.setLesson(object.getInt("lesson"));
                            l.setExam1(object.getInt("exam1"));
                            l.setExam2(object.getInt("exam2"));
                            l.setWord(object.getInt("word"));
                            lessons.add(l);
                        }
                    }
                }
                return lessons;
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    //获取练习2的josn 数据
    public static ArrayList<Exam2> parseExam2Data(String filename) {
        // Takes a full file-system path, not an asset name; a missing file surfaces as an
        // IOException and the call returns null.
        try {
            ArrayList<Exam2> exam2List = new ArrayList<>();
            File file = new File(filename);
            String json = "";

            InputStream inputStream;

            inputStream = new BufferedInputStream(new FileInputStream(file));


            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            json = new String(b, "utf-8");
            inputStream.close();

            try {
                JSONObject jsonObject = new JSONObject(json); // 转成json对象
                JSONArray array = jsonObject.getJSONArray("exam2");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object != null) {
                            Exam2 exam2 = new Exam2();
                            // Each "exam2" element needs integer answer and other fields.
                            exam2.setAnswer(object.getInt("answer"));
                            exam2.setOther(object.getInt("other"));
                            exam2List.add(exam2);
                        }
                    }
                }
                return exam2List;
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    //播放单词声音 播单词qa开头的
    public static void playWordSound(final Context context,
                                     final AudioMediaPlayer audioPlayer, int book, int lenum, int vonum) {
        // A null player makes the call do nothing.
        if (audioPlayer == null)
            return;
        // The name encodes book, lesson and item: book 2, lesson 3, item 5 gives "qa_k2_3_5.mp3".
        final String fn = "qa_k" + book + "_" + lenum + "_" + vonum + ".mp3";
        // Treats each book as 15 consecutive slots in canReadPack: book 2, lesson 3 maps to index
        // 15 + 2 = 17. When that slot is false the call only logs and plays nothing.
        if (!PackData.canReadPack[(book - 1) * 15 + lenum - 1]) {
            Log.d(context.getClass().getSimpleName(), "未下载该课程包");
            return;
        }
        // A sound the player already holds under this name plays at once; otherwise it is loaded
        // from the book's folder, such as files/k2 for book 2.
        if (audioPlayer.isLoadedSound(fn)) {
            audioPlayer.playSound(fn);
        } else {
            audioPlayer.loadPlaySoundFromStorage(context, fn,
                    context.getFilesDir() + "/" + "k" + book,
                    new AudioMediaPlayer.AudioMediaCallback() {
                        @Override
                        public void onSoundLoadFinish() {
                            super.onSoundLoadFinish();
                            // Playback is started from the load callback, so it begins only after
                            // loading has finished.
                            audioPlayer.playSound(fn);
                        }

                        @Override
                        public void onSoundLoadErr(String msg) {
                            super.onSoundLoadErr(msg);
                            // A load failure is reported to the user as a short toast carrying the
                            // player's message.
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }
    }

    //播放题目声音 播题目qb开头的
    public static void playQueSound(final Context context,
                                    final AudioMediaPlayer audioPlayer, int book, int lenum, int vonum) {
        if (audioPlayer == null)
            return;
        // Same flow as playWordSound, differing only in the "qb_" prefix of the file name.
        final String fn = "qb_k" + book + "_" + lenum + "_" + vonum + ".mp3";
        if (!PackData.canReadPack[(book - 1) * 15 + lenum - 1]) {
            Log.d(context.getClass().getSimpleName(), "未下载该课程包");
            return;
        }
        if (audioPlayer.isLoadedSound(fn)) {
            audioPlayer.playSound(fn);
        } else {
            audioPlayer.loadPlaySoundFromStorage(context, fn,
                    context.getFilesDir() + "/" + "k" + book,
                    new AudioMediaPlayer.AudioMediaCallback() {
                        @Override
                        public void onSoundLoadFinish() {
                            super.onSoundLoadFinish();
                            audioPlayer.playSound(fn);
                        }

                        @Override
                        public void onSoundLoadErr(String msg) {
                            super.onSoundLoadErr(msg);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }
    }

    //播放答案声音 播答案an开头的
    public static void playAnsSound(final Context context,
                                    final AudioMediaPlayer audioPlayer, int book, int lenum, int vonum) {
        if (audioPlayer == null)
            return;
        // Same flow as playWordSound, differing only in the "an_" prefix of the file name.
        final String fn = "an_k" + book + "_" + lenum + "_" + vonum + ".mp3";
        if (!PackData.canReadPack[(book - 1) * 15 + lenum - 1]) {
            Log.d(context.getClass().getSimpleName(), "未下载该课程包");
            return;
        }
        if (audioPlayer.isLoadedSound(fn)) {
            audioPlayer.playSound(fn);
        } else {
            audioPlayer.loadPlaySoundFromStorage(context, fn,
                    context.getFilesDir() + "/" + "k" + book,
                    new AudioMediaPlayer.AudioMediaCallback() {
                        @Override
                        public void onSoundLoadFinish() {
                            super.onSoundLoadFinish();
                            audioPlayer.playSound(fn);
                        }

                        @Override
                        public void onSoundLoadErr(String msg) {
                            super.onSoundLoadErr(msg);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }
    }
}
