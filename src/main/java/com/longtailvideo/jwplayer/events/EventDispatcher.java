/*
 * Keeps listeners in a map from event type to list, with the null key holding those for every
 * type; adding and removing are synchronized on the instance. Dispatch copies the matching lists
 * under the lock and calls the listeners outside it, so a listener may add or remove listeners
 * during delivery without changing the current round.
 */
package com.longtailvideo.jwplayer.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events synchronously on the calling thread to the listeners of the event's type,
 * then to the listeners of all types (key null).
 */
public class EventDispatcher implements EventSource {
    private final Map<String, List<EventListener<? extends Event>>> listeners = new HashMap<>();

    public EventDispatcher() {
    }

    @Override
    public synchronized void addEventListener(String type, EventListener<? extends Event> listener) {
        List<EventListener<? extends Event>> list = listeners.get(type);
        // Creates the list on first use, so even a null listener leaves an empty list under the
        // type.
        if (list == null) listeners.put(type, list = new ArrayList<>());
        // Null and already-present listeners are skipped; a listener added under both a type and
        // null is kept in both lists and so hears that type twice.
        if (listener != null && !list.contains(listener)) list.add(listener);
    }

    @Override
    public void addEventListener(EventListener<? extends Event> listener) {
        addEventListener(null, listener);
    }

    @Override
    public synchronized boolean removeEventListener(String type, EventListener<? extends Event> listener) {
        List<EventListener<? extends Event>> list = listeners.get(type);
        // False when no list exists for the type or the listener was not in it.
        return list != null && list.remove(listener);
    }

    @Override
    public boolean removeEventListener(EventListener<? extends Event> listener) {
        return removeEventListener(null, listener);
    }

    @Override
    public synchronized boolean hasListeners(String type) {
        List<EventListener<? extends Event>> list = listeners.get(type), all = listeners.get(null);
        return (list != null && !list.isEmpty()) || (all != null && !all.isEmpty());
    }

    @Override
    public void sendEvent(Event event) {
        dispatchEvent(event);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dispatchEvent(Event event) {
        List<EventListener> copy = new ArrayList<>();
        synchronized (this) {
            List<EventListener<? extends Event>> list = listeners.get(event.getType()), all = listeners.get(null);
            if (list != null) copy.addAll(list);
            if (all != null) copy.addAll(all);
        }
        for (EventListener listener : copy) {
            listener.onEvent(event);
        }
    }
}
