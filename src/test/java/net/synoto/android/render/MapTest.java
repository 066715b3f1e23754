package net.synoto.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import java.util.Map;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.lothianbuses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J16: the map page opens in RenderActivity with the markers of its visible region; a marker tap follows its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class MapTest extends ServerTest {

    @Test
    public void mapShowsTheRegionsMarkersAndATapFollowsItsLink() throws Exception {
        Activity home = AppSession.launch();
        Activity map = Screens.open(home, "Find a ticket shop");
        assertTrue(map instanceof RenderActivity);
        assertEquals("map", map.getIntent().getStringExtra("NodeID"));
        // The markers load after the page opens, so the test waits for one to be drawn.
        Screens.idleUntil(() -> Screens.find(map.getWindow().getDecorView(), "Kestrel Square shop") != null);

        // the region around the page's GeoTag: 0.02 degrees a side, so the radius is half the diagonal
        Map<String, String> region = AppSession.server.mapRegions.get(AppSession.server.mapRegions.size() - 1);
        assertEquals(50.0, Double.parseDouble(region.get("c3-mapregion-latitude")), 1e-6);
        assertEquals(-30.0, Double.parseDouble(region.get("c3-mapregion-longitude")), 1e-6);
        // At latitude 50, 0.02° is about 2226 m north–south and about 2226 × cos 50° ≈ 1431 m
        // east–west. The diagonal is about 2646 m, and half of it is about 1323 m. The allowance
        // is 15 m.
        assertEquals(1323, Double.parseDouble(region.get("c3-mapregion-radius")), 15);
        String shown = Screens.shown(map);
        assertTrue(shown, shown.contains("Kestrel Square shop"));
        // These shops lie outside the region, so they are not drawn.
        assertFalse(shown, shown.contains("Ashgrove Road shop"));
        assertFalse(shown, shown.contains("Marlhaven coach station desk"));

        Activity info = Screens.open(map, "Kestrel Square shop");
        assertEquals("info", info.getIntent().getStringExtra("NodeID"));
    }

    /** The map page's body takes its short-form colour and its header its background image. */
    @Test
    public void mapPageTakesItsBodyColourAndHeaderImage() {
        Activity map = Screens.open(AppSession.launch(), "Find a ticket shop");
        // 0xFFEEEEEE is the body colour with full alpha.
        assertEquals(0xFFEEEEEE, ((ColorDrawable) map.findViewById(R.id.drawer_layout).getBackground()).getColor());
        // The header image loads asynchronously. The test waits until a bitmap replaces the
        // toolbar's background.
        Screens.idleUntil(() -> map.findViewById(R.id.toolbar).getBackground() instanceof BitmapDrawable);
    }
}
