package com.sollavo.core.models;

import com.sollavo.core.models.section.HeroItem;
import com.sollavo.core.models.section.SectionModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The home feed: its sections in order, and the tiles that fill them.
 */
public class FeedModel extends Model {

    private ArrayList<SectionModel> sections;
    private ArrayList<TileModel> tiles;
    private ArrayList<HeroItem> heroes;

    public FeedModel(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) {
        sections = new ArrayList<>();
        JSONArray sectionsJson = jsonObject.optJSONArray("sections");
        // A missing array leaves an empty list, never null. The same holds for tiles and heroes.
        for (int i = 0; sectionsJson != null && i < sectionsJson.length(); i++) {
            SectionModel section = new SectionModel();
            section.setJSONObject(sectionsJson.optJSONObject(i));
            sections.add(section);
        }
        // Sections follow SectionModel's own ordering, not the order of the response.
        Collections.sort(sections);
        tiles = new ArrayList<>();
        JSONArray tilesJson = jsonObject.optJSONArray("tiles");
        for (int i = 0; tilesJson != null && i < tilesJson.length(); i++) {
            // Tiles keep the response's order, and each section's tiles keep it too.
            tiles.add(new TileModel(tilesJson.optJSONObject(i)));
        }
        heroes = new ArrayList<>();
        JSONArray heroesJson = jsonObject.optJSONArray("heroes");
        for (int i = 0; heroesJson != null && i < heroesJson.length(); i++) {
            heroes.add(new HeroItem(heroesJson.optJSONObject(i)));
        }
    }

    /** The banners of the hero row, empty when the feed has none. */
    public ArrayList<HeroItem> getHeroes() {
        return heroes;
    }

    public ArrayList<SectionModel> getSections() {
        return sections;
    }

    /** The tiles of a section: those of its types and those of its collections (a tile may be in none). */
    public ArrayList<TileModel> getTiles(SectionModel section) {
        // A new list on each call; changing it does not touch the feed.
        ArrayList<TileModel> sectionTiles = new ArrayList<>();
        for (TileModel tile : tiles) {
            // A tile that fits more than one section is shown in each of them.
            if (section.getSupportedTypes().contains(tile.getType())
                    || !tile.getList().isEmpty() && section.getSupportedCollections().contains(tile.getList())) {
                sectionTiles.add(tile);
            }
        }
        return sectionTiles;
    }
}
