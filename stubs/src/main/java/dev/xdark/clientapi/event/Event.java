// Stand-in for the game client's event system entry: one bus per event class, kept by the session. Not the real client.
package dev.xdark.clientapi.event;

import clientstub.Session;

public class Event {
    @SuppressWarnings("unchecked")
    public static <T> EventBus<T> bus(Class<T> type) {
        return (EventBus<T>) Session.current().buses.computeIfAbsent(type, k -> new EventBus<>());
    }
}
