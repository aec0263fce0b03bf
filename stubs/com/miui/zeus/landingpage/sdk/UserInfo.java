/*
 * Small working replacement of the user record that the module fills after a login: uid,
 * nickname, gender and avatar.
 */
package com.miui.zeus.landingpage.sdk;

public class UserInfo {

    private String uid;
    private String nickName;
    private int gender;
    private String avatarUrl;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return gender;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
