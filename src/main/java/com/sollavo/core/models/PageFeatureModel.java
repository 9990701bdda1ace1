package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Features that name the app's pages.
 */
public class PageFeatureModel extends Model {

    private PagesModel pagesModel;

    public PageFeatureModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        pagesModel = new PagesModel(jsonObject.optJSONArray("pages"));
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
