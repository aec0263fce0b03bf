/*
 * Small working replacement of the event bus's event: c is the data it carries, a() stops it
 * after the listener that called it.
 */
package com.miui.zeus.landingpage.sdk;

public class n8 {

    public Object c;
    boolean stopped;

    n8(Object data) {
        c = data;
    }

    public void a() {
        stopped = true;
    }

    public interface a_2 {
        void a(n8 event);
    }
}
