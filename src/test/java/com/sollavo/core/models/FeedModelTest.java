package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.sollavo.core.models.section.SectionModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeedModelTest {

    /**
     * C has no order and sorts before order 1. "no_such_type" and the tile type "whatever" both
     * count as article. Type names match regardless of case. The lists value keeps its empty and
     * repeated entries.
     */
    private static final String FEED = "{\"sections\": ["
            + "{\"order\": 5, \"title\": \"B\", \"types\": \"podcast\", \"lists\": \"news,,news\"},"
            + "{\"order\": 1, \"title\": \"A\", \"scroll\": true, \"items_per_row\": 3, \"types\": \"Listen_Again,no_such_type\"},"
            + "{\"title\": \"C\"}],"
            + "\"tiles\": ["
            + "{\"type\": \"podcast\", \"title\": \"p\"},"
            + "{\"type\": \"article\", \"list\": \"news\", \"title\": \"n\"},"
            + "{\"type\": \"whatever\", \"title\": \"w\"},"
            + "{\"type\": \"listen_again\", \"title\": \"l\", \"thumbnail_width\": 640}]}";

    @Test
    public void sectionsAreSortedByOrderAndParsed() throws Exception {
        FeedModel feed = new FeedModel(new JSONObject(FEED));
        SectionModel c = feed.getSections().get(0), a = feed.getSections().get(1), b = feed.getSections().get(2);
        assertEquals(Arrays.asList("C", "A", "B"), Arrays.asList(c.title, a.title, b.title));
        assertEquals(true, a.getScroll());
        assertEquals(3, a.getItemsPerRaw());
        assertEquals(Arrays.asList(TileModel.Type.LISTEN_AGAIN, TileModel.Type.ARTICLE), a.getSupportedTypes());
        assertEquals(Arrays.asList("news", "", "news"), b.supportedCollections);
        assertEquals(0, c.getSupportedTypes().size());
    }

    @Test
    public void tilesGoToTheSectionsOfTheirTypeOrCollection() throws Exception {
        FeedModel feed = new FeedModel(new JSONObject(FEED));
        // Tile n lands in A by its type and in B by its list "news", so one tile can sit in two
        // sections.
        assertEquals(Arrays.asList("n", "w", "l"), titles(feed, 1));
        assertEquals(Arrays.asList("p", "n"), titles(feed, 2));
        // C supports no type and no list, so it gets no tile.
        assertEquals(0, titles(feed, 0).size());
        // thumbnail_width is read as a double.
        assertEquals(640.0, feed.getTiles(feed.getSections().get(1)).get(2).getThumbnailWidth(), 0);
    }

    @Test
    public void sectionParcelKeepsOrderAndTypes() throws Exception {
        SectionModel section = new FeedModel(new JSONObject(FEED)).getSections().get(1);
        Parcel parcel = Parcel.obtain();
        section.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before it is read back; otherwise reading starts after
        // the written data.
        parcel.setDataPosition(0);
        SectionModel copy = SectionModel.CREATOR.createFromParcel(parcel);
        assertEquals(1, copy.getOrder());
        assertEquals(section.getSupportedTypes(), copy.getSupportedTypes());
    }

    private static java.util.List<String> titles(FeedModel feed, int section) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (TileModel tile : feed.getTiles(feed.getSections().get(section))) titles.add(tile.getTitle());
        return titles;
    }
}
