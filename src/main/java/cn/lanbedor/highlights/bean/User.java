/*
 * Serializable holder for the signed-in user's nickname, sex and avatar URL; LoginActivity fills
 * it from the profile reply and passes it to SharedDataUtil.setLoginUser.
 */
package cn.lanbedor.highlights.bean;

import java.io.Serializable;

/**功能描述
  * 微信登录用户
  */
public class User implements Serializable {
    /**
     * Changing this value makes User objects serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    String nickname;
    String sex;
    String headimgurl;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }
}
