// Stand-in for the game client's event bus: handlers run by ascending priority, then registration order. Not the real client.
package dev.xdark.clientapi.event;

import clientstub.Session;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventBus<T> {
    private record Handler<T>(Object listener, Consumer<T> handler, int priority) {}

    private final List<Handler<T>> handlers = new ArrayList<>();

    public void register(Object listener, Consumer<T> handler, int priority) {
        int i = 0;
        while (i < handlers.size() && handlers.get(i).priority <= priority) i++;
        handlers.add(i, new Handler<>(listener, handler, priority));
    }

    /** A failing handler is reported and does not stop the others. */
    public T post(T event) {
        for (Handler<T> h : new ArrayList<>(handlers)) {
            try {
                h.handler.accept(event);
            } catch (Exception e) {
                Session.current().error(e);
            }
        }
        return event;
    }
}
