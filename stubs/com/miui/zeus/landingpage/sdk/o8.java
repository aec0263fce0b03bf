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

public class o8 {

    private static final o8 INSTANCE = new o8();
    private final Map<String, List<n8.a_2>> listeners = new HashMap<>();
    private final Map<n8.a_2, Integer> priorities = new HashMap<>();

    public static o8 i() {
        return INSTANCE;
    }

    public void a(String name, int priority, n8.a_2 listener) {
        List<n8.a_2> list = listeners.get(name);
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

    public void h(String name, Object data) {
        n8 event = new n8(data);
        List<n8.a_2> list = listeners.get(name);
        if (list == null) {
            return;
        }
        for (n8.a_2 listener : list) {
            listener.a(event);
            if (event.stopped) {
                break;
            }
        }
    }
}
