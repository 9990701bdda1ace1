package com.sollavo.core.models;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages that the server turns on, in order; those of an unknown type are left out.
 */
public class PagesModel {

    private final List<PageModel> pages = new ArrayList<>();

    public PagesModel(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            PageModel page = new PageModel(json.optJSONObject(i));
            // Kept in the server's order. Skipping unknown types means an index here can differ
            // from the one in the response.
            if (page.getType() != null) pages.add(page);
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }
}
