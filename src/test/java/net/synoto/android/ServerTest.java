package net.synoto.android;

import org.junit.AfterClass;
import org.junit.BeforeClass;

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
}
