package net.synoto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Set;

import net.synoto.android.locator.ApiClientFactory;
import net.synoto.android.render.Screens;
import net.synoto.stubserver.ContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a unit test (surefire skips it: the name doesn't end in Test): "the app" as RunApp starts it.
 * Starts the content server on the data file, points the app at it, launches the app from its
 * launcher, prints what the first screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class AppSession {

    public static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(Paths.get(System.getProperty("synoto.data", "stubs/server/content.json")));
        // read by CoreApplication when the sandbox creates the application for each test
        System.setProperty("synoto.api.base", server.baseUrl());
        // the image crop host (PrefetchImageService) is this machine too
        System.setProperty("synoto.crop.base", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("synoto.api.base");
        System.clearProperty("synoto.crop.base");
    }

    @Test
    public void run() throws Exception {
        Activity screen = launch();
        System.out.println("[app] server " + server.baseUrl() + " answered " + server.requests);
        System.out.println("[app] first screen " + screen.getClass().getName() + " NodeID=" + screen.getIntent().getStringExtra("NodeID"));
        System.out.print(viewTree(screen.getWindow().getDecorView(), ""));
        File png = screenshot(screen, new File(System.getProperty("app.screenshot", "target/screenshots/app.png")));
        System.out.println("[app] screenshot " + png.getAbsolutePath());
    }

    /** Starts the launcher activity and follows the activities it starts until the screen it hands over to is up. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return follow(start(launcher.activityInfo.name, main));
    }

    /** Starts each activity the current one starts, until the app has no request in flight; returns the screen it lands on. */
    public static Activity follow(Activity current) {
        Intent[] next = new Intent[1];
        while (true) {
            Screens.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || requestsInFlight() == 0);
            if (next[0] == null) return current;
            if (next[0].getComponent() != null) current = start(next[0].getComponent().getClassName(), next[0]);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(String className, Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(className), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's server requests not yet answered and handled: Volley keeps each in its queue's current set until its reply is delivered. */
    public static int requestsInFlight() {
        Set<?> current = ReflectionHelpers.getField(ApiClientFactory.getRequestQueue(), "mCurrentRequests");
        synchronized (current) {
            return current.size();
        }
    }

    /** The visible views, one a line: class, id and text. */
    public static String viewTree(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder("[app] " + indent + v.getClass().getSimpleName());
        // resource ids carry a package byte; ids views made up at run time don't
        if (v.getId() != View.NO_ID) out.append(" #").append((v.getId() >>> 24) != 0 ? v.getResources().getResourceEntryName(v.getId()) : String.valueOf(v.getId()));
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" \"").append(((TextView) v).getText()).append('"');
        out.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(viewTree(((ViewGroup) v).getChildAt(i), indent + "  "));
        return out.toString();
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
