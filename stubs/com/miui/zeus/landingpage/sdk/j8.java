/*
 * Small working replacement of the user record that the module fills after a login: uid h,
 * nickname g/c(), gender f/b(), avatar e/a().
 */
package com.miui.zeus.landingpage.sdk;

public class j8 {

    private String uid;
    private String nickname;
    private int gender;
    private String avatar;

    public void h(String uid) {
        this.uid = uid;
    }

    public void g(String nickname) {
        this.nickname = nickname;
    }

    public String c() {
        return nickname;
    }

    public void f(int gender) {
        this.gender = gender;
    }

    public int b() {
        return gender;
    }

    public void e(String avatar) {
        this.avatar = avatar;
    }

    public String a() {
        return avatar;
    }
}
