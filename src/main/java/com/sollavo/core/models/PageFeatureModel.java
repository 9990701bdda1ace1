package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Features that name the app's pages.
 */
public class PageFeatureModel extends Model {

    private PagesModel pagesModel;
    private boolean personalizedMode;

    public PageFeatureModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        // A missing pages array gives an empty PagesModel, so getPageModel returns null rather
        // than failing.
        pagesModel = new PagesModel(jsonObject.optJSONArray("pages"));
        personalizedMode = jsonObject.optBoolean("personalized_mode");
    }

    /** Premium content needs a signed-in user too. */
    public boolean isPersonalizedMode() {
        return personalizedMode;
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }

    /** The page of that type, null when the server does not turn it on. */
    public PageModel getPageModel(PageModel.Type type) {
        // When the server lists a type twice, the first page of that type wins.
        for (PageModel page : pagesModel.getPages()) {
            if (page.getType() == type) return page;
        }
        return null;
    }
}
