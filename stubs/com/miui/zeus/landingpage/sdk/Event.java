/*
 * Small working replacement of the event bus's event: data is what it carries, stopPropagation()
 * stops it after the listener that called it.
 */
package com.miui.zeus.landingpage.sdk;

public class Event {

    public Object data;
    boolean stopped;

    Event(Object data) {
        this.data = data;
    }

    public void stopPropagation() {
        stopped = true;
    }

    public interface Listener {
        void onEvent(Event event);
    }
}
