package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Base of the server's models: each one fills itself from the JSON object of a response.
 */
public class Model {

    public Model() {
    }

    public Model(JSONObject jsonObject) {
        // Called from the constructor. A subclass's field initializers run after this call and
        // would overwrite what it parsed.
        setJSONObject(jsonObject);
    }

    public void setJSONObject(JSONObject jsonObject) {
    }
}
