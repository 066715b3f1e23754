package net.synoto.android.render.fragments;

import static net.synoto.android.render.Screens.tap;
import static net.synoto.android.render.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.text.InputType;
import android.widget.Spinner;
import android.widget.Switch;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.Screens;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J6: a form's text boxes, list box and toggle ride on the button's request as c3-controlvals; the reply is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class FormsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppSession.stopServer();
    }

    @Before
    public void setUp() {
        Screens.freshDevice();
        StorageHolder.getInstance().putBoolean("suppress_app_rating", true);
    }

    static Activity contactForm() {
        Activity home = AppSession.launch();
        tap(home, "More");
        Activity more = AppSession.follow(home);
        tap(more, "Contact us");
        Activity form = AppSession.follow(more);
        assertEquals("contact", form.getIntent().getStringExtra("NodeID"));
        return form;
    }

    @Test
    public void theFormsValuesReachTheServerAndItsAnswerIsShown() {
        Activity form = contactForm();
        type(form, 0, "Ann");
        assertEquals(InputType.TYPE_CLASS_NUMBER, type(form, 1, "0131").getInputType());
        Spinner topic = Screens.nth(form, Spinner.class, 0);
        topic.setSelection(1); // the pick from the list's popup
        topic.getOnItemSelectedListener().onItemSelected(topic, topic.getSelectedView(), 1, topic.getItemIdAtPosition(1));
        Screens.nth(form, Switch.class, 0).performClick();
        Screens.idleFor(100);

        int asked = AppSession.server.requests.size();
        tap(form, "Send");
        Screens.awaitRequests(asked);
        assertEquals("Thanks Ann, we will reply about lost property by email", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerErrorIsShownInTheSorryDialog() {
        Activity form = contactForm();
        int asked = AppSession.server.requests.size();
        tap(form, "Send");
        Screens.awaitRequests(asked);
        assertEquals("Please enter your name", Screens.dialogMessage());
        assertFalse(form.isFinishing());
    }
}
