package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.synoto.android.render.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J1: the app starts from its launcher against the content server and lands on the home page of the data file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class StartTest extends ServerTest {

    @Test
    public void landsOnTheHomePageFromTheDataFile() throws Exception {
        Activity screen = AppSession.launch();

        assertTrue(screen instanceof BrowserActivity);
        assertEquals("home", screen.getIntent().getStringExtra("NodeID"));
        assertTrue(screen.getIntent().getBooleanExtra("RootActivity", false));
        String shown = AppSession.viewTree(screen.getWindow().getDecorView(), "");
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/content.json")), "UTF-8")).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            JsonObject n = e.getAsJsonObject();
            if (n.has("ParentID") && n.get("ParentID").getAsString().equals("home") && n.has("Name"))
                assertTrue(n.get("Name").getAsString() + " missing from:\n" + shown, shown.contains(n.get("Name").getAsString()));
        }
    }
}
