package com.landaren.combo.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's box config from its server: key/value switches read by the modules. Callbacks
 * registered before the fetch ends run when it ends; later ones run at once.
 */
public class ComboProdConfig {
    public interface IConfigReadyCallback {
        void whenReady(Map<String, Object> config);

        void whenFail(Map<String, Object> config);
    }

    private final List<IConfigReadyCallback> callbacks = new ArrayList<>();
    private Map<String, Object> config = new HashMap<>();
    /** null while the fetch runs, then whether it succeeded. */
    private Boolean ready;

    public synchronized Map<String, Object> getConfig() {
        return config;
    }

    public void registerConfigReadyCallback(IConfigReadyCallback callback) {
        Boolean state;
        synchronized (this) {
            state = ready;
            if (state == null) {
                callbacks.add(callback);
                return;
            }
        }
        notify(callback, state);
    }

    /** Starts a fetch: callbacks registered from now on wait for its end. */
    synchronized void begin() {
        ready = null;
    }

    /** Ends the fetch: on success config is the server's, on failure the last one kept. */
    void finish(boolean success, Map<String, Object> config) {
        List<IConfigReadyCallback> waiting;
        synchronized (this) {
            this.config = config;
            ready = success;
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (IConfigReadyCallback callback : waiting) {
            notify(callback, success);
        }
    }

    private void notify(IConfigReadyCallback callback, boolean success) {
        if (success) {
            callback.whenReady(getConfig());
        } else {
            callback.whenFail(getConfig());
        }
    }
}
