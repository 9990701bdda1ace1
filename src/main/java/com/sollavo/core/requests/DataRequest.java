package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONObject;

/**
 * A request for a list or a model of the station's data; the data store keeps its answer under its key.
 */
public class DataRequest extends ModelRequest {

    public interface ModelFactory {
        Model create(JSONObject jsonObject);
    }

    private final String type;
    private final String key;
    private final JSONObject arguments;
    private final ModelFactory factory;

    /**
     * Type names the API path and key names the data store entry; the two may differ.
     */
    public DataRequest(String type, String key, JSONObject arguments, ModelFactory factory) {
        this.type = type;
        this.key = key;
        this.arguments = arguments;
        this.factory = factory;
    }

    @Override
    public Model createModel(JSONObject jsonObject) {
        return factory.create(jsonObject);
    }

    @Override
    public JSONObject getRequestArguments() {
        return arguments;
    }

    @Override
    public String getRequestType() {
        return type;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ModelRequest copyFresh() {
        // The copy shares this request's arguments object and factory, so a later change to the
        // arguments shows in both.
        return new DataRequest(type, key, arguments, factory);
    }
}
