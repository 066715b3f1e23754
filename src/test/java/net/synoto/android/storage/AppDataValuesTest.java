package net.synoto.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Values that one screen stores in AppData under one name and another screen reads under another. */
@RunWith(RobolectricTestRunner.class)
public class AppDataValuesTest {

    @Test
    public void pendingRequestUrlReachesTheReplay() {
        // Never null: the replay checks isEmpty() on it before anything was saved.
        assertNotNull(AppData.getLanguage());
        // NavigationEngine saves the refused request with setLanguage and replays getLanguage.
        AppData.setLanguage("http://127.0.0.1/Workflows/HandleEvent");
        assertEquals("http://127.0.0.1/Workflows/HandleEvent", AppData.getLanguage());
        AppData.setLanguage("");
    }

    @Test
    public void postbackUriOfTheTappedCellIsTheQuerySentBack() {
        AppData.setPostbackUri("//@ID='pay'");
        assertEquals("//@ID='pay'", AppData.getPostbackQuery());
        AppData.setCurrentPage("//@ID='cell'");
        assertEquals("//@ID='cell'", AppData.getPostbackQuery());
        AppData.setPostbackQuery("");
    }

    @Test
    public void rootPageStyleIsReadBackByTheOtherPages() {
        AppData.setBackgroundColor("#112233");
        AppData.setForegroundColor("#445566");
        AppData.setHeaderBackgroundColor("#778899");
        AppData.setHeaderForegroundColor("#AABBCC");
        // NodeFragment reads the background as getBaseUrl, the expired-text colour as getApiUrl.
        assertEquals("#112233", AppData.getBaseUrl());
        assertEquals("#445566", AppData.getApiUrl());
        assertEquals("#445566", AppData.getForegroundColour());
        assertEquals("#778899", AppData.getHeaderBackgroundColor());
        assertEquals("#AABBCC", AppData.getHeaderForegroundColor());
    }

    @Test
    public void bucketQuantityIsSharedByTheCellsThatChangeIt() {
        AppData.setBucketCount(3);
        assertEquals(3, AppData.getQuantity());
        AppData.setQuantity(1);
    }
}
