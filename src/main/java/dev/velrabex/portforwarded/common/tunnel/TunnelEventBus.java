/*
 * Delivers each published event synchronously, on the publisher's thread, to every subscribed
 * listener in subscription order.
 */
package dev.velrabex.portforwarded.common.tunnel;

import dev.velrabex.portforwarded.common.tunnel.events.TunnelEvent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Lightweight event bus for tunnel events.
 */
public final class TunnelEventBus {

    private final CopyOnWriteArrayList<Consumer<TunnelEvent>> listeners =
            new CopyOnWriteArrayList<>();

    public void publish(TunnelEvent event) {

        listeners.forEach(l -> {
            try {
                // Listener errors are swallowed, so one listener cannot stop the rest or throw
                // back into the publisher.
                l.accept(event);
            } catch (Throwable ignored) {}
        });
    }

    public void subscribe(Consumer<TunnelEvent> listener) {
        listeners.add(listener);
    }
}
