/*
 * Plain holder for one lesson's settings; the fields are package-private, so code in the bean
 * package can set them directly as well as through the setters, and nothing checks their values.
 */
package cn.lanbedor.highlights.bean;

/**功能描述
  * 课程配置(lesson.json 的 less_set 一项)
  */
public class Lesson {
    int lesson;
    int exam1;//练习1
    int exam2;//练习2
    int word;//单词数

    public int getLesson() {
        return lesson;
    }

    public void setLesson(int lesson) {
        this.lesson = lesson;
    }

    public int getExam1() {
        return exam1;
    }

    public void setExam1(int exam1) {
        this.exam1 = exam1;
    }

    public int getExam2() {
        return exam2;
    }

    public void setExam2(int exam2) {
        this.exam2 = exam2;
    }

    public int getWord() {
        return word;
    }

    public void setWord(int word) {
        this.word = word;
    }
}
