package net.synoto.android.intents;

import static net.synoto.android.render.Screens.open;
import static net.synoto.android.render.Screens.tap;
import static net.synoto.android.render.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.Screens;
import net.synoto.android.storage.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5: sign in with the data file's user, the request that needed it replays, the account page, sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class SignInTest extends ServerTest {

    @Before
    public void setUp() {
        Screens.freshDevice();
        StorageHolder.getInstance().putBoolean("suppress_app_rating", true);
    }

    @Test
    public void theAccountPageAsksForASignInThenOpensAndSignOutClearsTokenAndCache() {
        Activity home = AppSession.launch();
        Screens.menu(home, DataCacheHolder.getInstance().getString("MyAccount"));
        Activity login = AppSession.follow(home);
        assertEquals("login_root", login.getIntent().getStringExtra("NodeID"));

        type(login, 0, "jo@example.com");
        type(login, 1, "letmein42");
        Activity account = open(login, "Sign in");
        assertEquals("account", account.getIntent().getStringExtra("NodeID"));
        assertTrue(Screens.shown(account), Screens.shown(account).contains("Jo Bloggs"));
        assertTrue(login.isFinishing());
        assertTrue(StorageHolder.getInstance().getString("AuthHeader").endsWith("|user42"));

        tap(account, "Logout");
        Dialog sure = ShadowDialog.getLatestDialog();
        ((AlertDialog) sure).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(account::isFinishing);
        assertEquals("", StorageHolder.getInstance().getString("AuthHeader"));
        assertNull(ModelHolder.getInstance().getNode("account"));
        assertEquals("You have been signed out", ShadowToast.getTextOfLatestToast());
    }

    /** A request replayed after the sign-in whose reply holds no nodes: the sign-in goes through all the same. */
    @Test
    public void aReplayedRequestWithAnEmptyReplyLeavesTheUserSignedIn() {
        Activity home = AppSession.launch();
        AppData.setSavedRequestUrl(AppSession.server.baseUrl() + "Synoto/ClientSupport/FlagVoucherOpened");   // kept for after the sign-in
        Screens.signIn(home, "jo@example.com", "letmein42");
        Screens.settle();
        assertTrue(StorageHolder.getInstance().getString("AuthHeader").endsWith("|user42"));
        assertEquals("", AppData.getSavedRequestUrl());
    }

    @Test
    public void aWrongPasswordGetsTheServersErrorDialogAndNoToken() {
        Activity home = AppSession.launch();
        Activity login = open(home, "Sign in");
        assertEquals("login_root", login.getIntent().getStringExtra("NodeID"));
        assertTrue((type(login, 0, "jo@example.com").getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0);
        assertTrue((type(login, 1, "letmein").getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        int asked = AppSession.server.requests.size();
        tap(login, "Sign in");
        Screens.awaitRequests(asked);
        assertEquals("Sorry, that email and password do not match", Screens.dialogMessage());
        assertEquals("", StorageHolder.getInstance().getString("AuthHeader"));
        assertTrue(!login.isFinishing());
    }
}
