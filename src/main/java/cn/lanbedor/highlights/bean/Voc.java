/*
 * Plain holder for one word entry; fields are package-private and set with no checks, so word,
 * positions and numbering stay whatever the source gave.
 */
package cn.lanbedor.highlights.bean;

/**功能描述
  * 单词信息(voc.json 的一项)
  */
public class Voc {
    String word;
    int no;
    int order;//课内顺序
    int classNo;//课
    int unit;//单元
    int page;//单词页
    /**
     * show has a setter but no getter in this class.
     */
    String show;
    /**
     * Starts as an empty array, so getShowChat returns null only after setShowChat(null);
     * positions are 1-based, so for "cat" with {1, 3} the shown letters are word.charAt(0) 'c' and
     * word.charAt(2) 't'.
     */
    int[] showChat = new int[0];//先显示的字母位置,从1开始

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getClassNo() {
        return classNo;
    }

    public void setClassNo(int classNo) {
        this.classNo = classNo;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public int[] getShowChat() {
        return showChat;
    }

    public void setShowChat(int[] showChat) {
        this.showChat = showChat;
    }
}
