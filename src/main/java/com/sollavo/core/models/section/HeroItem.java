package com.sollavo.core.models.section;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONObject;

/**
 * A banner of the home page's hero row.
 */
public class HeroItem extends Model {

    private String title;
    private String subtitle;
    private String imageUrl;
    private String clickUrl;
    private ShowModel show;

    public HeroItem(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        subtitle = jsonObject.optString("subtitle");
        imageUrl = jsonObject.optString("image_url");
        clickUrl = jsonObject.optString("click_url");
        JSONObject showJson = jsonObject.optJSONObject("show");
        // A missing or non-object "show" leaves show null; an object here is parsed as a full
        // ShowModel.
        show = showJson == null ? null : new ShowModel(showJson);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /** The show the banner plays, or null when it opens its address instead. */
    public ShowModel getShow() {
        return show;
    }
}
