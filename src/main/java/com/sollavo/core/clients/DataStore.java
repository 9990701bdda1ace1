package com.sollavo.core.clients;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Loads models through their requests, keeps them by request type and tells the registered listeners.
 */
public abstract class DataStore {

    public interface ModelsListener {
        void onModelFetched(String key, Object model);

        void onModelFetchFailed(String key, Throwable error);
    }

    /**
     * Keyed by id: registering again under the same id replaces the listener. Listeners are told
     * in the order they were first registered.
     */
    private final Map<String, ModelsListener> listeners = new LinkedHashMap<>();
    private final Map<String, Model> models = new HashMap<>();
    /**
     * Keys with a request under way. add() returns false for a key already here, so the same
     * request is never sent twice at once.
     */
    private final Set<String> loading = new HashSet<>();

    public void registerListeners(ModelsListener listener, String listenerId) {
        listeners.put(listenerId, listener);
    }

    public void unregisterListeners(ModelsListener listener, String listenerId) {
        listeners.remove(listenerId);
    }

    /** Keeps a model that came another way, as if its request had brought it. */
    protected void putModel(String key, Model model) {
        models.put(key, model);
    }

    /**
     * The model kept for the request's type, or null while it has none. The request is sent when nothing is kept or
     * when forced, unless it is under way already; its result goes to the listeners under the request type.
     */
    protected Model getModel(ModelRequest request, boolean force) {
        final String key = request.getKey();
        // A forced call while the key is loading sends nothing and returns the model kept before.
        if ((force || !models.containsKey(key)) && loading.add(key)) {
            request.send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    loading.remove(key);
                    models.put(key, model);
                    // Iterates over a copy, so a listener may register or unregister while it is
                    // being told.
                    for (ModelsListener listener : new ArrayList<>(listeners.values())) {
                        listener.onModelFetched(key, model);
                    }
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String message) {
                    // The kept model stays after a failure. Clearing the key first lets the next
                    // call send the request again.
                    loading.remove(key);
                    for (ModelsListener listener : new ArrayList<>(listeners.values())) {
                        listener.onModelFetchFailed(key, error);
                    }
                }
            });
        }
        // Returns at once with the model kept before, or null on the first call. Only a handler
        // that answers during send() makes this the new model.
        return models.get(key);
    }
}
