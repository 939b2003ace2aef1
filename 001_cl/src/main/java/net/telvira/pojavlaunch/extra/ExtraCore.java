/*
 * Passes values between parts of the app by string key. addExtraListener registers a listener
 * under a key, and setValue hands each value to every listener registered for that key at that
 * moment. A listener that answers true is removed.
 */
package net.telvira.pojavlaunch.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Values passed between the screens by key; listeners of a key hear each value set for it. */
public final class ExtraCore {
    /**
     * Holds the listeners for each key. A key gets its entry with its first listener and keeps it,
     * possibly as an empty list.
     */
    private static final Map<String, List<ExtraListener<?>>> sListeners = new HashMap<>();

    private ExtraCore() {}

    @SuppressWarnings("unchecked")
    public static void setValue(String key, Object value) {
        // A null key or a null value is dropped without notifying anyone.
        if (key == null || value == null) return;
        List<ExtraListener<?>> listeners;
        synchronized (ExtraCore.class) {
            List<ExtraListener<?>> current = sListeners.get(key);
            // Listeners run on a copy taken under the lock, so a listener can remove itself or add
            // others during the loop, and no listener runs while the lock is held.
            listeners = current == null ? new ArrayList<>() : new ArrayList<>(current);
        }
        for (ExtraListener<?> listener : listeners) {
            if (((ExtraListener<Object>) listener).onValueSet(key, value)) {
                removeExtraListenerFromValue(key, listener);
            }
        }
    }

    public static synchronized void addExtraListener(String key, ExtraListener<?> listener) {
        List<ExtraListener<?>> listeners = sListeners.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            sListeners.put(key, listeners);
        }
        listeners.add(listener);
    }

    public static synchronized void removeExtraListenerFromValue(String key, ExtraListener<?> listener) {
        List<ExtraListener<?>> listeners = sListeners.get(key);
        if (listeners != null) listeners.remove(listener);
    }
}
