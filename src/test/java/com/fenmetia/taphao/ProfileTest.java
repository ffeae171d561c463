package com.fenmetia.taphao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 15: MyProfile with its Profile (OneFragment) and Interests (TwoFragment) tabs. */
public class ProfileTest extends Harness {
    /**
     * Set by open() or by the test itself; every helper below reads views from it.
     */
    MyProfile screen;

    /** MyProfile for signed-in client 1, once both tabs are filled from the server. */
    void open() throws Exception {
        signIn("1", "Amina Wanjiru");
        screen = Robolectric.buildActivity(MyProfile.class).setup().get();
        // Profile and interests load separately, so the wait needs both: a filled name field and
        // at least one laid-out interest row.
        until(() -> text(R.id.txtFullNameProf).length() > 0 && ((ListView) screen.findViewById(R.id.listView1)).getChildCount() > 0);
        // Clears the dialogs shown while loading, so a later dialog() cannot return one of them
        // instead of the reply to the tap.
        ShadowAlertDialog.reset();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps Update profile: the message shown, the screen's own or the server's. */
    String update() throws Exception {
        screen.findViewById(R.id.btnUpdateProfile).performClick();
        return dialog();
    }

    @Test
    public void profileIsShownAndUpdated() throws Exception {
        // Credited before open(), because the balance shown is the one the profile reply carried
        // when the screen loaded.
        server.credit("1", 300);
        open();
        assertEquals("Amina Wanjiru", text(R.id.lblWelcome));
        assertEquals("0712345678", text(R.id.txtPhoneProfile));
        assertEquals("amina@example.com", text(R.id.txtEmailProfile));
        assertEquals("Nakuru", text(R.id.txtCountyProfile));
        assertEquals("1990-04-12", text(R.id.txtDOBProfile));
        assertEquals("300", text(R.id.lblAccountBalance));
        assertEquals("VERIFIED", text(R.id.lblStatus));
        assertEquals("Not subscribed", text(R.id.lblSubscription));
        assertTrue(((RadioButton) screen.findViewById(R.id.rdFemale)).isChecked());

        type(screen, R.id.txtFullNameProf, "Amina W. Otieno");
        type(screen, R.id.txtCountyProfile, "Kisumu");
        screen.findViewById(R.id.rdMale).performClick();
        assertEquals("Your profile was updated", update());
        JSONObject c = server.clients.get("1");
        assertEquals("Amina W. Otieno", c.getString("full_name"));
        assertEquals("Kisumu", c.getString("county"));
        assertEquals("MALE", c.getString("gender"));
        // Phone and password were not typed over, so they must come back from the form unchanged.
        assertEquals("0712345678", c.getString("phone"));
        assertEquals("1234", c.getString("password"));
    }

    @Test
    public void interestsAreTickedAndSaved() throws Exception {
        server.interests.put("1", List.of("Farm land"));
        open();
        ListView list = screen.findViewById(R.id.listView1);
        // Every offered interest gets a row, not only the ones the client already holds.
        assertEquals(8, list.getCount());
        assertTrue(box(list, "Farm land").isChecked());
        assertFalse(box(list, "Maize").isChecked());
        // Unticks the held interest and ticks two others, so the saved list proves both removal
        // and addition.
        box(list, "Farm land").performClick();
        box(list, "Maize").performClick();
        box(list, "Vegetables").performClick();
        screen.findViewById(R.id.btnSaveInterests).performClick();
        assertEquals("Your interests were saved", dialog());
        assertEquals(List.of("Maize", "Vegetables"), server.interests.get("1"));
    }

    /** Save tapped on the Interests tab while the server has not answered yet: nothing is sent, the held interests stay. */
    @Test
    public void savingBeforeTheInterestsArriveKeepsThem() throws Exception {
        server.interests.put("1", List.of("Farm land"));
        signIn("1", "Amina Wanjiru");
        // serve is synchronized on the server, so the click below happens while the tab still
        // holds no interests.
        synchronized (server) { // the server answers once this block is left
            screen = Robolectric.buildActivity(MyProfile.class).setup().get();
            screen.findViewById(R.id.btnSaveInterests).performClick();
        }
        ListView list = screen.findViewById(R.id.listView1);
        until(() -> list.getChildCount() > 0);
        assertTrue(box(list, "Farm land").isChecked());
        // Lets any pending work finish before checking that no save request ever reached the
        // server.
        settle();
        assertFalse(server.requests.contains("save_interests"));
        assertEquals(List.of("Farm land"), server.interests.get("1"));
    }

    /** MyProfile closed before the server has answered: the replies reach the detached tabs, which leave them. */
    @Test
    public void profileClosedBeforeTheRepliesArrive() throws Exception {
        signIn("1", "Amina Wanjiru");
        synchronized (server) {
            // The screen is destroyed while the server is still blocked, so both replies can only
            // arrive after destruction.
            Robolectric.buildActivity(MyProfile.class).setup().pause().stop().destroy();
        }
        until(() -> asked("get_profile") == 1 && asked("get_interests") == 1);
        settle(); // both replies reach the closed tabs: nothing is shown, nothing fails
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // "Please wait", no reply's dialog
    }

    /** The check box of the interest row with this name. */
    static CheckBox box(ListView list, String name) {
        // Only rows that are laid out are children, so a row scrolled out of view ends in "no
        // row".
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox b = list.getChildAt(i).findViewById(R.id.checkBox1);
            if (b.getText().toString().equals(name)) return b;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void profileRefusedWithoutGenderOrRequiredFieldsOrAValidEmail() throws Exception {
        server.clients.get("1").put("gender", ""); // as registration leaves it: no gender chosen yet
        open();
        assertFalse(((RadioButton) screen.findViewById(R.id.rdMale)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.rdFemale)).isChecked());
        type(screen, R.id.txtCountyProfile, "Kisumu");
        // The checks run in this order: gender, then email, then required fields. The expected
        // text keeps its trailing space.
        assertEquals("Select your gender ", update());
        type(screen, R.id.txtEmailProfile, "amina.example.com");
        screen.findViewById(R.id.rdFemale).performClick();
        assertEquals("Email is not valid", update());
        type(screen, R.id.txtEmailProfile, "amina@example.com");
        type(screen, R.id.txtPasswordProfile, "");
        assertEquals("Name, phone, email & password are required", update());
        // None of the three refused taps may store a field or add the notification a saved update
        // adds.
        assertEquals("Nakuru", server.clients.get("1").getString("county"));
        assertEquals("", server.clients.get("1").getString("gender"));
        assertTrue(server.notifications.isEmpty());
    }

    /** The storage answer reaches the Profile tab through MyProfile: the chosen picker opens without a second tap. */
    @Test
    public void photoPickerOpensOnceStorageIsGranted() throws Exception {
        open();
        allow(pick(2)); // Cancel asks for storage too, but chose no picker
        assertNull(nextStarted());

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent request = pick(1);
        // With storage denied, the picker waits for the permission answer.
        assertNull(nextStarted());
        allow(request);
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** Taps the profile photo and this item of its menu: the storage request (123) it starts. */
    Intent pick(int item) {
        screen.findViewById(R.id.imgProfilePic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The screen must ask with request code 123, the code allow() answers to.
        assertEquals(123, shadowOf(screen).getLastRequestedPermission().requestCode);
        Intent request = nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        return request;
    }

    /** The user allows storage: the answer comes back to MyProfile as Android hands it. */
    void allow(Intent request) {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        // Delivered as the result of the permission request intent, the path through which Android
        // returns the user's choice to MyProfile.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }
}
