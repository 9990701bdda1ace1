package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /** A request that keeps its handler instead of going to the network. */
    private final List<ModelRequest.ResponseHandler> sent = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * JUnit builds a new test object for each test, so every test starts with an empty store and
     * empty lists.
     */
    private final DataStore store = new DataStore() {
    };

    private final DataStore.ModelsListener listener = new DataStore.ModelsListener() {
        @Override
        public void onModelFetched(String key, Object model) {
            heard.add("fetched " + key);
        }

        @Override
        public void onModelFetchFailed(String key, Throwable error) {
            heard.add("failed " + key + " " + error.getMessage());
        }
    };

    /**
     * send keeps the handler so the test can answer it by hand. The type "feed" is the key that
     * listeners hear.
     */
    private ModelRequest request() {
        return new ModelRequest() {
            @Override
            public Model createModel(JSONObject jsonObject) {
                return null;
            }

            @Override
            public JSONObject getRequestArguments() {
                return new JSONObject();
            }

            @Override
            public String getRequestType() {
                return "feed";
            }

            @Override
            public ModelRequest copyFresh() {
                return request();
            }

            @Override
            public void send(ResponseHandler handler) {
                sent.add(handler);
            }
        };
    }

    @Test
    public void loadsOnceKeepsTheModelAndTellsListeners() {
        store.registerListeners(listener, "a");
        assertNull(store.getModel(request(), false));
        // A second call while the first is in flight sends nothing more.
        assertNull(store.getModel(request(), false));
        assertEquals(1, sent.size());

        Model model = new Model();
        sent.get(0).onSuccess(null, model);
        assertSame(model, store.getModel(request(), false));
        assertEquals(1, sent.size());
        assertEquals(List.of("fetched feed"), heard);

        // A forced refresh still returns the kept model at once, and it sends a new request.
        assertSame(model, store.getModel(request(), true));
        assertEquals(2, sent.size());
    }

    @Test
    public void failureTellsListenersAndAllowsAnotherTry() {
        store.registerListeners(listener, "a");
        store.getModel(request(), false);
        sent.get(0).onFailure(null, new IOException("down"), "down");
        assertEquals(List.of("failed feed down"), heard);

        store.unregisterListeners(listener, "a");
        // After a failure the same request may be sent again.
        store.getModel(request(), false);
        assertEquals(2, sent.size());
        sent.get(1).onSuccess(null, new Model());
        // The listener was removed, so this success is not heard.
        assertEquals(1, heard.size());
    }
}
