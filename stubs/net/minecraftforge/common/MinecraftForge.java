// Stand-in for Forge's MinecraftForge.EVENT_BUS: a posted event goes to the registered objects'
// @SubscribeEvent methods that take it.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }

    public static final class EventBus {
        private final List<Object> targets = new CopyOnWriteArrayList<>();

        public void register(Object target) {
            targets.add(target);
        }

        public void post(Object event) {
            for (Object target : targets) {
                for (Method method : target.getClass().getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(target, event);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new IllegalStateException("Event handler " + method + " failed", e);
                        }
                    }
                }
            }
        }
    }
}
