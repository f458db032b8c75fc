/*
 * Plain holder of integer settings for a mixed exam: word, lesson, unit, class number, exam and
 * order. Every accessor reads or writes its field directly with no range checks, and all fields
 * stay 0 until set.
 */
package cn.lanbedor.highlights.bean;

public class MixExam {
    int word;//考单词
    int lesson;//考课文
    int unit;//考单元
    int classno;
    int exam;//考试

    public int getWord() {
        return word;
    }

    public void setWord(int word) {
        this.word = word;
    }

    public int getLesson() {
        return lesson;
    }

    public void setLesson(int lesson) {
        this.lesson = lesson;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getClassno() {
        return classno;
    }

    public void setClassno(int classno) {
        this.classno = classno;
    }

    public int getExam() {
        return exam;
    }

    public void setExam(int exam) {
        this.exam = exam;
    }

    int order;//顺序

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
