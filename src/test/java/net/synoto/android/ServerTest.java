package net.synoto.android;

import com.android.volley.RequestQueue;

import net.synoto.android.locator.ApiClientFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.util.ReflectionHelpers;

/** The test classes that drive the app: the content server stand-in runs for the whole class. */
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppSession.stopServer();
    }

    /**
     * A new request queue, as in a fresh process: a request of an earlier test whose reply that test's
     * looper never delivered would count as in flight for ever.
     */
    @Before
    public void freshRequestQueue() {
        RequestQueue old = ReflectionHelpers.getStaticField(ApiClientFactory.class, "requestQueue");
        if (old != null) old.stop();
        ReflectionHelpers.setStaticField(ApiClientFactory.class, "requestQueue", null);
    }
}
