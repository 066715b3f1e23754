package net.synoto.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.synoto.android.json.NodeStyleJsonStore;
import net.synoto.android.style.StyleCache;

import org.junit.Test;

/** node_styles.json is read into NodeStyleList; styles are found by their id. */
public class NodeStyleListTest {

    private static final String JSON = "{"
            + "\"appBackgroundColour\":\"#FFFFFF\",\"appHeaderFontName\":\"HelveticaWorld-Regular\","
            + "\"appHeaderFontSize\":18,"
            + "\"styleList\":[{\"id\":\"TicketTitle\",\"titleFontColour\":\"#7B2C83\",\"titleFontSize\":16,"
            + "\"titleTextAlign\":\"center\",\"cellWidth\":30,\"leftIcon\":true}]}";

    @Test
    public void parsesAppValuesAndStyles() {
        // Parsing needs nothing from the constructor argument; the store is built with null and
        // given the JSON directly.
        NodeStyleList list = new NodeStyleJsonStore(null).parseNodeStyles(JSON);
        assertEquals("#FFFFFF", list.appBackgroundColour);
        assertEquals(18f, list.appHeaderFontSize, 0f);
        assertEquals(1, list.styleList.size());
        NodeStyle style = list.styleList.get(0);
        assertEquals("#7B2C83", style.titleFontColour);
        assertEquals(16f, style.titleFontSize, 0f);
        assertEquals(Integer.valueOf(30), style.cellWidth);
        assertEquals(Boolean.TRUE, style.leftIcon);
        // bgColour has no key in the JSON, so an absent key leaves the field null.
        assertNull(style.bgColour);
    }

    @Test
    public void findsStyleById() {
        // loadNodeStyles is overridden so the cache loads from the JSON string above, not from
        // storage.
        NodeStyleJsonStore store = new NodeStyleJsonStore(null) {
            @Override
            public NodeStyleList loadNodeStyles() {
                return parseNodeStyles(JSON);
            }
        };
        StyleCache styleCache = new StyleCache(store);
        // loadStyles returns a Completable; blockingAwait waits until the styles are in before
        // findStyle is called.
        styleCache.loadStyles().blockingAwait();
        assertEquals("center", styleCache.findStyle("TicketTitle").titleTextAlign);
        // Ids are matched case-sensitively, so the lowercase id finds nothing.
        assertNull(styleCache.findStyle("tickettitle"));
        assertEquals("HelveticaWorld-Regular", styleCache.getAppHeaderFontName());
        assertEquals("", styleCache.getAppWallpaperUri());
    }
}
