/*
 * Plain holder of two int values, answer and other, with getters and setters and no checks.
 */
package cn.lanbedor.highlights.bean;

public class Exam2 {
    int answer;
    int other;

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public int getOther() {
        return other;
    }

    public void setOther(int other) {
        this.other = other;
    }
}
