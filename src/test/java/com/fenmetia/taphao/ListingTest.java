/*
 * Checks the product-listing flow against the test server and the app's local mkulima_bora
 * database. AddHouse and AddHouseAdmin save a listing into my_products and its photos into
 * product_pics with uploaded set to NO. AddHouse then starts SyncData, which the tests run by hand
 * to send pending rows to the server and mark them YES. MyProducts and EditProduct work on
 * products held by the server. The form helper grants permissions and waits for the categories,
 * and addPhoto answers the photo chooser with a built activity result. The rows, product and
 * photos helpers read back the local tables and the server's maps, taking the server's lock for
 * the latter.
 */
package com.fenmetia.taphao;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenmetia.taphao.server.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 9-12 and 22: adding a listing and its upload, my products, editing and deleting a product, the admin add screen. */
public class ListingTest extends Harness {
    /**
     * Gives each test a fresh folder for the JPEGs that jpeg makes; JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addListingSavesItWithItsPhotoAndStartsTheUpload() throws Exception {
        // form signs in as client 1, so the row's client is 1, and as the first row in a fresh
        // database its id is also 1.
        AddHouse a = form(AddHouse.class, new Intent(app, AddHouse.class));
        File photo = jpeg();
        addPhoto(a, photo);
        // Each picked photo adds one card to the image strip.
        assertEquals(1, strip(a).getChildCount());
        fill(a, "Maize flour", "120", "Farm Produce");
        type(a, R.id.txtPer, "kg");
        type(a, R.id.txtLocation, "Eldoret");
        type(a, R.id.txtContact, "0722000111");
        a.findViewById(R.id.btnSaveHouse).performClick();
        assertEquals("Product Saved", dialog());
        // The row holds every typed field, with uploaded NO until SyncData sends it.
        assertEquals(Arrays.asList("1|1|Maize flour|Farm Produce|120|kg|Eldoret|0722000111|NO"),
                rows("select id, client, product_name, category, product_price, per, location, contact, uploaded from my_products"));
        // A gallery photo is stored by its own file path and linked to product id 1.
        assertEquals(Arrays.asList(photo.getPath() + "|1"), rows("select photo, product_id from product_pics"));
        // A successful save clears the form: the name field empties and the strip loses its card.
        assertEquals("", ((EditText) a.findViewById(R.id.txtProductName)).getText().toString());
        assertEquals(0, strip(a).getChildCount());
        // Robolectric only records the service start, so the other tests build and drive SyncData
        // themselves.
        assertEquals(SyncData.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncDataUploadsEachListingWithItsOwnPhotos() throws Exception {
        AddHouse a = form(AddHouse.class, new Intent(app, AddHouse.class));
        // A null photo takes the camera branch, which returns only a bitmap, so the path read
        // below is a file the app wrote itself.
        addPhoto(a, null);
        fill(a, "Dairy goat", "9000", "Livestock");
        a.findViewById(R.id.btnSaveHouse).performClick();
        dialog();
        File saved = new File(rows("select photo from product_pics").get(0));
        // Builds the service from the recorded start intent and runs one start command; its
        // uploading flag shows when the background pass has ended.
        ServiceController<SyncData> sync = Robolectric.buildService(SyncData.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> product("Dairy goat") != null && !sync.get().uploading);
        JSONObject p = product("Dairy goat");
        // The server keeps the values as strings, with client 1 from the sign-in.
        assertEquals("1|9000|Livestock", p.getString("client") + "|" + p.getString("product_price") + "|" + p.getString("category"));
        JSONArray photos = p.getJSONArray("photos");
        assertEquals(1, photos.length());
        // The photo is fetched back from URLGEN plus its stored path and must equal the saved file
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), get(new Jawnie_Lib(app).URLGEN + photos.getJSONObject(0).getString("photo")));
        // The local row turns YES once the upload has gone through.
        assertEquals(Arrays.asList("YES"), rows("select uploaded from my_products"));

        // a second listing, without a photo, goes up without the first one's photo
        fill(a, "Hay bales", "300", "Farm Produce");
        a.findViewById(R.id.btnSaveHouse).performClick();
        dialog();
        // The same service gets the new start intent with start id 2, as a second startService
        // would deliver it.
        sync.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        until(() -> product("Hay bales") != null);
        assertEquals(0, product("Hay bales").getJSONArray("photos").length());
    }

    @Test
    public void listingsSavedBeforeAnyUploadAllArriveWithTheirOwnPhotos() throws Exception {
        ServiceController<SyncData> sync = Robolectric.buildService(SyncData.class).create().startCommand(0, 1); // the alarm's pass creates the tables
        AddHouse a = form(AddHouse.class, new Intent(app, AddHouse.class));
        // Two separate files, one for each listing.
        File first = jpeg(), second = jpeg();
        addPhoto(a, first);
        fill(a, "Maize flour", "120", "Farm Produce");
        a.findViewById(R.id.btnSaveHouse).performClick();
        assertEquals("Product Saved", dialog());
        // The first save emptied the strip, so this photo belongs to the second listing only.
        addPhoto(a, second);
        fill(a, "Hay bales", "300", "Farm Produce");
        a.findViewById(R.id.btnSaveHouse).performClick();
        assertEquals("Product Saved", dialog());
        // Both saves started the service, and each recorded intent is delivered as its own start
        // command, with ids 2 and 3, before any upload is awaited.
        sync.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        sync.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // Only the first listing is awaited here; the second must arrive on the later pass.
        until(() -> product("Maize flour") != null && !sync.get().uploading);
        sync.startCommand(0, 4); // the alarm's next pass
        until(() -> product("Hay bales") != null && !sync.get().uploading);
        assertEquals(Arrays.asList("YES", "YES"), rows("select uploaded from my_products"));
        // Pairs each name with the file it was saved with; each product on the server must carry
        // exactly one photo with that file's bytes.
        for (Object[] p : new Object[][]{{"Maize flour", first}, {"Hay bales", second}}) {
            JSONArray photos = product((String) p[0]).getJSONArray("photos");
            assertEquals(1, photos.length());
            assertArrayEquals(Files.readAllBytes(((File) p[1]).toPath()), get(new Jawnie_Lib(app).URLGEN + photos.getJSONObject(0).getString("photo")));
        }
    }

    @Test
    public void anUploadThatFailsIsSentAgainOnTheNextPass() throws Exception {
        AddHouse a = form(AddHouse.class, new Intent(app, AddHouse.class));
        fill(a, "Dairy goat", "9000", "Livestock");
        a.findViewById(R.id.btnSaveHouse).performClick();
        dialog();
        ServiceController<SyncData> sync = Robolectric.buildService(SyncData.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> product("Dairy goat") != null && !sync.get().uploading);

        server.stop(); // no network for the next upload
        fill(a, "Hay bales", "300", "Farm Produce");
        a.findViewById(R.id.btnSaveHouse).performClick();
        dialog();
        // With the server down the pass still ends, its uploading flag clears, and the listing
        // must stay NO.
        sync.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        until(() -> !sync.get().uploading);
        // The listing that failed is the only row left in my_products, and it is still NO.
        assertEquals(Arrays.asList("Hay bales|NO"), rows("select product_name, uploaded from my_products"));

        // A new server on the same port replaces the stopped one; since it is stored in the field,
        // Harness stops it after the test.
        server = new StubServer(java.net.URI.create(app.getString(R.string.server_url)).getPort());
        server.start();
        // A plain pass with no new save picks up the NO row and sends it, after which the row
        // turns YES.
        sync.startCommand(0, 3);
        until(() -> product("Hay bales") != null && !sync.get().uploading);
        assertEquals(Arrays.asList("Hay bales|YES"), rows("select product_name, uploaded from my_products"));
    }

    @Test
    public void addingNeedsNameAndPriceAndTakesAtMostThreePhotos() throws Exception {
        AddHouse a = form(AddHouse.class, new Intent(app, AddHouse.class));
        // A price alone fails validation, and so does a name with an empty price below; both show
        // the same message.
        type(a, R.id.txtProductPrice, "500");
        a.findViewById(R.id.btnSaveHouse).performClick();
        assertEquals("Name of the house and the rent price", dialog());
        fill(a, "Bedsitter", "", "Bedsitter");
        a.findViewById(R.id.btnSaveHouse).performClick();
        assertEquals("Name of the house and the rent price", dialog());
        // Neither refused save created the database file, so validation happens before anything is
        // written.
        assertFalse(app.getDatabasePath("mkulima_bora").exists());

        // Three photos fill the strip, and a fourth tap on the card must be refused without
        // starting any picker.
        for (int i = 0; i < 3; i++) addPhoto(a, jpeg());
        a.findViewById(R.id.cardAddHouse).performClick();
        assertEquals("You can only add up to 3 images per product", dialog());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(3, strip(a).getChildCount());
    }

    @Test
    public void myProductsListsThisClientsProductsAndOpensOneToEdit() throws Exception {
        // Adds a copy of product 1 owned by client 2 so the list can be checked for leaving it
        // out; the toString round trip keeps product 1 itself unchanged.
        synchronized (server) {
            server.products.put("90", new JSONObject(server.products.get("1").toString()).put("product_id", "90").put("client", "2").put("product_name", "Plot of someone else"));
        }
        signIn("1", "Amina Wanjiru");
        MyProducts m = Robolectric.buildActivity(MyProducts.class).setup().get();
        // Both the list view and its adapter are awaited, since the rows depend on the server's
        // reply.
        until(() -> m.findViewById(R.id.list) != null && ((ListView) m.findViewById(R.id.list)).getAdapter() != null);
        ListView list = m.findViewById(R.id.list);
        // Client 1 owns three products, and the client 2 copy is not among them.
        assertEquals(3, list.getAdapter().getCount());
        // populateItems lays out the rows, so texts and the click below have child views to work
        // on.
        shadowOf(list).populateItems();
        String shown = texts(list);
        assertTrue(shown, shown.contains("Fresh tomatoes") && shown.contains("Bedsitter near the bus park") && !shown.contains("someone else"));
        // The second row is product 2, passed on in the product_id extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent edit = nextStarted();
        assertEquals(EditProduct.class.getName(), edit.getComponent().getClassName());
        assertEquals("2", edit.getStringExtra("product_id"));
    }

    @Test
    public void editProductSavesChangesRenamesAndDeletesAPhotoAndDeletesTheProduct() throws Exception {
        synchronized (server) {
            // Puts a JPEG at photos/50.jpg in the server's photo folder and lists it on product 1
            // with the title Front.
            Files.write(new File(server.photoDir, "50.jpg").toPath(), Files.readAllBytes(jpeg().toPath()));
            server.products.get("1").getJSONArray("photos").put(new JSONObject().put("photo", "photos/50.jpg").put("photo_id", "50").put("pic_name", "Front"));
        }
        EditProduct e = form(EditProduct.class, new Intent(app, EditProduct.class).putExtra("product_id", "1"));
        // The photo card comes from the server's reply, so waiting for it also waits for the field
        // values checked next.
        until(() -> strip(e).getChildCount() == 1);
        assertEquals("Two bedroom house in Milimani", ((EditText) e.findViewById(R.id.txtProductName)).getText().toString());
        assertEquals("15000", ((EditText) e.findViewById(R.id.txtProductPrice)).getText().toString());
        assertEquals("Two Bedroom", ((Spinner) e.findViewById(R.id.spinCategory)).getSelectedItem());
        assertEquals("VACANT", ((Spinner) e.findViewById(R.id.spinStatus)).getSelectedItem());
        assertEquals("Front\n", texts(strip(e)));

        type(e, R.id.txtProductPrice, "16000");
        ((Spinner) e.findViewById(R.id.spinStatus)).setSelection(1);
        addPhoto(e, jpeg());
        // Position 1 of the status spinner saves as OCCUPIED, and the new photo goes up with the
        // changes.
        e.findViewById(R.id.btnSaveHouse).performClick();
        assertEquals("Product saved", dialog());
        JSONObject p = product("Two bedroom house in Milimani");
        assertEquals("16000|OCCUPIED|Two Bedroom", p.getString("product_price") + "|" + p.getString("house_status") + "|" + p.getString("category"));
        // The coordinates read back as these values although this test set no location.
        assertEquals("36.07|-0.30", p.getString("lon") + "|" + p.getString("lat"));
        // The seeded photo plus the one added here.
        assertEquals(2, photos().length());

        // The first card's popup opens a rename dialog whose view is the EditText itself.
        menu(strip(e).getChildAt(0), "Edit Title");
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(title).getView()).setText("Gate");
        title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls a copy of the server's photos until the rename lands, because the request runs in
        // the background.
        until(() -> photos().getJSONObject(0).getString("pic_name").equals("Gate"));
        // The renamed card shows Gate, and the second card shows an empty title line.
        assertEquals("Gate\n\n", texts(strip(e)));

        // Deleting removes the photo on the server and its card from the strip.
        menu(strip(e).getChildAt(0), "Delete Photo");
        until(() -> photos().length() == 1);
        assertEquals(1, strip(e).getChildCount());

        // Clears the recorded dialogs so the next getLatestAlertDialog returns the delete
        // confirmation.
        ShadowAlertDialog.reset();
        e.findViewById(R.id.btnDeleteProduct).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Product deleted", dialog());
        assertNull(product("Two bedroom house in Milimani"));
        // After the delete the screen opens MyProducts and finishes itself.
        assertEquals(MyProducts.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(e.isFinishing());
    }

    @Test
    public void adminAddScreenSavesTheProductLocally() throws Exception {
        AddHouseAdmin a = form(AddHouseAdmin.class, new Intent(app, AddHouseAdmin.class));
        File photo = jpeg();
        addPhoto(a, photo);
        fill(a, "Kienyeji eggs", "15", "Farm Produce");
        a.findViewById(R.id.btnSaveHouse).performClick();
        assertEquals("Product Saved", dialog());
        // Same row shape as AddHouse, again with uploaded NO.
        assertEquals(Arrays.asList("1|1|Kienyeji eggs|Farm Produce|15|NO"), rows("select id, client, product_name, category, product_price, uploaded from my_products"));
        assertEquals(Arrays.asList(photo.getPath() + "|1"), rows("select photo, product_id from product_pics"));
        assertEquals(0, strip(a).getChildCount());

        addPhoto(a, photo);
        menu(strip(a).getChildAt(0), "Edit Title");
        EditText tag = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Real key events, rather than setText, check that the title field accepts keyboard input;
        // KeyCharacterMap turns each character into down and up events.
        for (KeyEvent k : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("Gate".toCharArray())) tag.dispatchKeyEvent(k);
        assertEquals("Gate", tag.getText().toString());
    }

    @Test
    public void savingBeforeTheCategoriesArriveKeepsTheListing() throws Exception {
        signIn("1", "Amina Wanjiru");
        // Only location is granted and form is not used, because form would wait for the
        // categories, which must still be missing at save time.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        for (Class<? extends Activity> cls : Arrays.asList(AddHouseAdmin.class, AddHouse.class, EditProduct.class)) {
            synchronized (server) { // no reply yet: the spinner has no categories
                Activity a = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("product_id", "3")).setup().get();
                // With no categories in the spinner, fill selects nothing, so the category saves
                // as empty.
                fill(a, "Kienyeji eggs", "15", "");
                a.findViewById(R.id.btnSaveHouse).performClick();
            }
            // EditProduct's message is lower-case: Product saved.
            assertEquals(cls == EditProduct.class ? "Product saved" : "Product Saved", dialog());
        }
        // Two local rows come from AddHouseAdmin and AddHouse; EditProduct's save shows up instead
        // on the server product checked next.
        assertEquals(Arrays.asList("Kienyeji eggs|", "Kienyeji eggs|"), rows("select product_name, category from my_products"));
        assertEquals("", product("Kienyeji eggs").getString("category"));
    }

    @Test
    public void eachFormIsSetUpOnceLocationIsGranted() throws Exception {
        signIn("1", "Amina Wanjiru");
        String[] location = {ACCESS_FINE_LOCATION};
        for (Class<? extends Activity> cls : Arrays.asList(AddHouse.class, EditProduct.class, AddHouseAdmin.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("product_id", "1")).setup();
            // Without the permission, each form asks for location with request code 101.
            assertEquals(101, shadowOf(c.get()).getLastRequestedPermission().requestCode);
            // Robolectric records the permission request as a started activity with the
            // request-permissions action.
            Intent request = nextStarted();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
            // Grants the permission, then delivers the result the system dialog would return, with
            // the names and the granted codes.
            shadowOf(app).grantPermissions(location);
            shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, location)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            // More than nine categories shows the form set itself up after the grant.
            until(() -> ((Spinner) c.get().findViewById(R.id.spinCategory)).getCount() > 9);
            // Once set up, the save button must have a click listener.
            assertTrue(cls.getName(), c.get().findViewById(R.id.btnSaveHouse).hasOnClickListeners());
            // Denying again means the next form in the loop starts without the permission.
            shadowOf(app).denyPermissions(location);
        }
    }

    /** Opens a product screen as a signed-in user who has granted location and storage, once its categories arrived. */
    private <T extends Activity> T form(Class<T> cls, Intent intent) throws Exception {
        signIn("1", "Amina Wanjiru");
        // With both permissions already granted, the screen can set itself up without waiting for
        // a permission result.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE);
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        Spinner categories = a.findViewById(R.id.spinCategory);
        // More than nine categories means the reply has arrived, so fill can select one by name.
        until(() -> categories.getCount() > 9);
        return a;
    }

    /** The Add Photo card: a file picked from the gallery, or (photo null) a picture taken with the camera. */
    private void addPhoto(Activity a, File photo) throws Exception {
        a.findViewById(R.id.cardAddHouse).performClick();
        // In the chooser, item 0 is the camera and item 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(photo == null ? 0 : 1);
        // Resets the dialogs so that dialog() later sees only dialogs shown after this chooser.
        ShadowAlertDialog.reset();
        // The camera answers with an 8x8 bitmap in the data extra, and the gallery answers with
        // the file's URI.
        Intent result = photo == null ? new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) : new Intent().setData(Uri.fromFile(photo));
        // Replies to the intent the chooser started for a result, as the camera or gallery would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private void fill(Activity a, String name, String price, String category) {
        type(a, R.id.txtProductName, name);
        type(a, R.id.txtProductPrice, price);
        Spinner s = a.findViewById(R.id.spinCategory);
        // Selects the item equal to the category; with no match or an empty spinner, the selection
        // is left unchanged.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(category)) s.setSelection(i);
    }

    private static ViewGroup strip(Activity a) {
        return a.findViewById(R.id.lytImagesScroll);
    }

    /** Long-presses a photo card and picks an item of its popup menu. */
    private void menu(View card, String item) {
        // The long press opens a popup window, and the menu list is found by walking its content
        // view; the click passes a null view and the item's position.
        card.performLongClick();
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item)) items.performItemClick(null, i, i);
    }

    private File jpeg() throws Exception {
        // nanoTime in the name keeps files made within one test apart.
        File f = tmp.newFile(System.nanoTime() + ".jpg");
        // A blank 4x4 RGB image written as JPEG.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** The rows of a query on mkulima_bora, columns joined by '|'. */
    private List<String> rows(String sql) {
        List<String> l = new ArrayList<>();
        // openOrCreateDatabase creates the file when it is missing, so this helper must not run
        // before a check that no database exists.
        try (Cursor c = app.openOrCreateDatabase("mkulima_bora", 0, null).rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                // Every column is read as a string, so numbers come back as text and a NULL as
                // null.
                for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
                l.add(b.toString());
            }
        }
        return l;
    }

    private JSONObject product(String name) throws Exception {
        synchronized (server) {
            // Matches by name under the server's lock and returns the live object, or null when
            // none matches.
            for (JSONObject p : server.products.values()) if (p.getString("product_name").equals(name)) return p;
        }
        return null;
    }

    private JSONArray photos() throws Exception {
        synchronized (server) {
            // Returns a copy made through toString, so the caller can read it after the lock is
            // released.
            return new JSONArray(server.products.get("1").getJSONArray("photos").toString());
        }
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole response body from the photo URL.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
