/*
 * Robolectric tests of server-built forms opened from the More menu. Each test fills text boxes, a
 * list box, toggles or a date picker, taps the form's button, waits for the requests that follow,
 * and checks the reply shown as a toast or in a dialog. A snapshot of the request count, taken
 * before each tap, is what awaitRequests is given to wait from.
 */
package net.synoto.android.render.fragments;

import static net.synoto.android.render.Screens.tap;
import static net.synoto.android.render.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.text.InputType;
import android.widget.Spinner;
import android.widget.Switch;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.Screens;
import net.synoto.lothianbuses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: a form's text boxes, list box and toggle ride on the button's request as c3-controlvals; the reply is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class FormsTest extends ServerTest {

    @Before
    public void setUp() {
        // Each test starts on a fresh device with suppress_app_rating stored as true.
        Screens.freshDevice();
        StorageHolder.getInstance().putBoolean("suppress_app_rating", true);
    }

    public static Activity contactForm() {
        return form("Contact us", "contact");
    }

    /**
     * Opens the link from the More menu and checks the NodeID extra, so a link to the wrong page
     * fails here rather than later.
     */
    static Activity form(String link, String nodeId) {
        Activity form = Screens.fromMore(link);
        assertEquals(nodeId, form.getIntent().getStringExtra("NodeID"));
        return form;
    }

    @Test
    public void theFormsValuesReachTheServerAndItsAnswerIsShown() {
        Activity form = contactForm();
        type(form, 0, "Ann");
        // type returns the box it filled; the second box takes numbers only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, type(form, 1, "01632").getInputType());
        Spinner topic = Screens.nth(form, Spinner.class, 0);
        topic.setSelection(1); // the pick from the list's popup
        // The listener is called directly with position 1, its view and its id, the same call a
        // pick in the popup makes.
        topic.getOnItemSelectedListener().onItemSelected(topic, topic.getSelectedView(), 1, topic.getItemIdAtPosition(1));
        Screens.nth(form, Switch.class, 0).performClick();

        int asked = AppSession.server.requests.size();
        tap(form, "Send");
        Screens.awaitRequests(asked);
        // The toast is the server's answer to the posted name, topic and toggle.
        assertEquals("Thanks Ann, we will reply about lost property by email", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerErrorIsShownInTheSorryDialog() {
        Activity form = contactForm();
        int asked = AppSession.server.requests.size();
        tap(form, "Send");
        Screens.awaitRequests(asked);
        // An empty form gets the server's error in the sorry dialog, and the form stays open.
        assertEquals("Please enter your name", Screens.dialogMessage());
        assertFalse(form.isFinishing());
    }

    /** Read-only box, date picker and image toggle; the button's reply asks in a form dialog, whose answer posts the lot. */
    @Test
    public void pickedDateImageToggleAndTheFormDialogsAnswerReachTheServer() {
        Activity form = form("Travel profile", "form_profile");
        // The first text box is read-only, so it is shown disabled.
        assertFalse(Screens.textBox(form, 0).isEnabled());
        tap(form, "Date of birth");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 4 is May and the posted date reads 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click listener may sit on an ancestor of the off image, so the loop after this
        // climbs parents until it finds one.
        View toggle = form.findViewById(R.id.toggle_image_off);
        while (!toggle.hasOnClickListeners()) toggle = (View) toggle.getParent();
        toggle.performClick();

        int asked = AppSession.server.requests.size();
        tap(form, "Save profile");
        Screens.awaitRequests(asked);
        androidx.appcompat.app.AlertDialog whose = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        Screens.nth(whose.getWindow().getDecorView(), EditText.class, 0).setText("Ann");
        // The dialog's answer sends a second request, so a new snapshot is taken; the toast then
        // confirms the name from the dialog, the picked date and the toggle.
        asked = AppSession.server.requests.size();
        whose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.awaitRequests(asked);
        assertEquals("Profile of Ann saved: born 1990-05-17, step-free access on", ShadowToast.getTextOfLatestToast());
    }

    /** What is typed into an auto-complete box is posted; the server's matches fill in its children. */
    @Test
    public void autoCompleteFillsInTheMatches() {
        Activity form = form("Travel profile", "form_profile");
        type(form, 1, "ash");   // asked for once typing pauses
        // Waits for the server's matches for the first text before typing again.
        Screens.idleUntil(() -> Screens.shown(form).contains("Ashgrove Road shop"));
        type(form, 1, "kes");
        Screens.idleUntil(() -> Screens.shown(form).contains("Kestrel Square shop"));
        // The second matches replace the first rather than being added to them.
        assertFalse(Screens.shown(form), Screens.shown(form).contains("Ashgrove Road shop"));
    }
}
