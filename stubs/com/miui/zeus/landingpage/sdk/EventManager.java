/*
 * Small working replacement of the event bus that the module uses: listeners are registered per
 * event name with a priority and called higher priority first, then in order of registration,
 * until one of them stops the event.
 */
package com.miui.zeus.landingpage.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {

    private static final EventManager INSTANCE = new EventManager();
    private final Map<String, List<Event.Listener>> listeners = new HashMap<>();
    private final Map<Event.Listener, Integer> priorities = new HashMap<>();

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void addEventListener(String name, int priority, Event.Listener listener) {
        List<Event.Listener> list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(name, list);
        }
        int index = 0;
        while (index < list.size() && priorities.get(list.get(index)) >= priority) {
            index++;
        }
        list.add(index, listener);
        priorities.put(listener, priority);
    }

    public void dispatchEvent(String name, Object data) {
        Event event = new Event(data);
        List<Event.Listener> list = listeners.get(name);
        if (list == null) {
            return;
        }
        for (Event.Listener listener : list) {
            listener.onEvent(event);
            if (event.stopped) {
                break;
            }
        }
    }
}
