/*
 * Drives the product screens of the app under Robolectric against the test server inherited from
 * Harness. It covers the product list and its search, and a single product's details, reviews and
 * seller-products tabs. It also covers notifications posted by NotifyingDailyService that open a
 * product or a buyer's request, and checks that closing a screen leaves no later requests behind.
 * Each test seeds server records, builds an activity and waits with until for the state it needs.
 * It then checks shown text, the Intents the app started, and what the server recorded. The
 * fragment helper finds a tab's view inside ViewHouse, show walks the tabs in order, and actions
 * renders the server's recorded actions as a bracketed list.
 */
package com.fenmetia.taphao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13, 14, 18, 19: browse and search products, view one, its notification, a buyer's request. */
public class BrowseTest extends Harness {

    @Test
    public void browseAndSearchProducts() throws Exception {
        // setup() takes the activity through create, start and resume, so the product load has
        // already been asked for when the test goes on.
        ListProducts screen = Robolectric.buildActivity(ListProducts.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Waits for the adapter, all three seeded products and at least one laid-out row, because
        // texts reads child views and rows exist only after layout.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() > 0);
        String rows = texts(list);
        // Only the first row is checked: name, price per unit, then category with town and area;
        // the full text is the failure message.
        assertTrue(rows, rows.startsWith("Fresh tomatoes\nKES 80 per kg\nFarm Produce, Nakuru, Bahati\n"));

        ((SearchView) screen.findViewById(R.id.listProductsFilter)).setQuery("tomato", true);
        // Submitting "tomato" narrows the list to the one matching product; the filtered result
        // arrives later, so the count is awaited.
        until(() -> list.getAdapter().getCount() == 1);
        // The adapter item here is the product name, not a record.
        assertEquals("Fresh tomatoes", list.getAdapter().getItem(0));

        // Clicking row 0 must start ViewHouse with the tomato product's id, "3", as a String
        // extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = nextStarted();
        assertEquals(ViewHouse.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("product_id"));
    }

    @Test
    public void viewProduct() throws Exception {
        // Client 1 is signed in, so the seller line and actions below belong to that session.
        signIn("1", "Amina Wanjiru");
        // The photos are added before the screen is built, so both come in its first product
        // response.
        server.products.get("1").getJSONArray("photos").put(photo("51", "Front")).put(photo("52", "Kitchen"));
        ViewHouse screen = Robolectric.buildActivity(ViewHouse.class, new Intent(app, ViewHouse.class).putExtra("product_id", "1")).setup().get();
        // fragment keeps polling until the details tab exists and has a view.
        View details = fragment(screen, ProductDetailsFragment.class);
        // The seller name is waited for before reading, so the whole details text is in place.
        until(() -> texts(details).contains("Seller : Amina Wanjiru"));
        String shown = texts(details);
        assertTrue(shown, shown.contains("Two bedroom house in Milimani\nKES 15000 per month\n") && shown.contains("Contact : 0712345678"));
        // the first photo heads the page, the others make the strip
        assertEquals("Kitchen\n", texts(details.findViewById(R.id.lytImagesScroll)));
        // Opening the product should raise its server view count to exactly 1; waiting keeps the
        // later action count from racing this request.
        until(() -> server.products.get("1").getInt("views") == 1);

        // a call asks for the permission first, and goes out once it is granted
        details.findViewById(R.id.btnCallSeller).performClick();
        // Without CALL_PHONE the first tap only asks for the permission and places no call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Request code 1 with result 0 (PERMISSION_GRANTED) is fed back, and the screen then
        // places the call it held back.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals("tel:0712345678", nextStarted().getDataString());
        // With the permission now held, a second tap calls at once with no new request.
        details.findViewById(R.id.btnCallSeller).performClick();
        assertEquals("tel:0712345678", nextStarted().getDataString());
        details.findViewById(R.id.btnShareProduct).performClick();
        // Sharing starts a chooser; its EXTRA_INTENT wraps the send Intent whose EXTRA_TEXT holds
        // the message.
        String shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Two bedroom house in Milimani at KES 15000 per month in Nakuru, Milimani."));
        // Waits for three recorded actions and checks them in order.
        until(() -> server.actions.size() == 3);
        assertEquals("[VIEW, CALL, SHARE]", actions());

        // the reviews tab: a rating with a comment, then listed
        View reviews = fragment(screen, ProductReviewsFragment.class);
        ((RatingBar) reviews.findViewById(R.id.rtRateProduct)).setRating(4);
        ((EditText) reviews.findViewById(R.id.txtCommentReview)).setText("Quiet and clean");
        // Submits a rating of 4 with the comment typed above.
        reviews.findViewById(R.id.btnRateProductView).performClick();
        ListView reviewList = reviews.findViewById(R.id.list);
        // The review list reloads after the submit and must hold just this one review.
        until(() -> reviewList.getAdapter() != null && reviewList.getAdapter().getCount() == 1);
        assertEquals("Thank you for your review", dialog());
        assertEquals("Quiet and clean", reviewList.getAdapter().getItem(0));
        // The server keeps the rating as the text of a float, so 4 becomes "4.0".
        assertEquals("4.0", server.reviews.get(0).getString("rating"));

        // more from this corner: the seller's other products, searchable
        TabLayout.Tab tab = ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(2);
        // Tab index 2 is the seller-products tab; it is selected before its fragment is looked up.
        assertEquals("More from this corner", tab.getText());
        tab.select();
        View more = fragment(screen, KibandaProducts.class);
        ListView others = more.findViewById(R.id.list);
        // Two other products from the seller load; searching "tomato" then leaves one, which opens
        // product "3".
        until(() -> others.getAdapter() != null && others.getAdapter().getCount() == 2);
        ((SearchView) more.findViewById(R.id.listProductsFilter)).setQuery("tomato", true);
        until(() -> others.getAdapter().getCount() == 1);
        others.performItemClick(others.getChildAt(0), 0, 0);
        assertEquals("3", nextStarted().getStringExtra("product_id"));
    }

    @Test
    public void productNotificationOpensTheProduct() throws Exception {
        signIn("1", "Amina Wanjiru");
        // A PRODUCT notification for client 1 whose external_id "2" must become the product the
        // tap opens.
        server.notifications.add(new JSONObject().put("id", "200").put("client", "1").put("category", "PRODUCT")
                .put("external_id", "2").put("header", "Product uploaded").put("body", "Bedsitter near the bus park is now listed"));
        // startCommand(0, 1) passes no flags and start id 1; the controller is kept so the service
        // can be destroyed later.
        ServiceController<NotifyingDailyService> service = Robolectric.buildService(NotifyingDailyService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for the one seeded record.
        until(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Product uploaded", shadowOf(n).getContentTitle());
        // getSavedIntent gives the Intent inside the notification's PendingIntent; launching
        // ViewHouse with it proves the tap opens the right product.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ViewHouse screen = Robolectric.buildActivity(ViewHouse.class, open).setup().get();
        View details = fragment(screen, ProductDetailsFragment.class);
        until(() -> texts(details).contains("Bedsitter near the bus park"));
        // the next request asks only for newer ones
        assertEquals("200", app.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString("lastid", ""));

        // stopped, it is started again by its receiver
        service.destroy();
        // Lets the restart triggered by destroying the service run before the started service is
        // read.
        settle();
        assertEquals(NotifyingDailyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void buyersRequest() throws Exception {
        signIn("1", "Amina Wanjiru");
        // An ORDER notification carries the buyer's request fields, which the opened screen shows
        // directly.
        server.notifications.add(new JSONObject().put("id", "200").put("client", "1").put("category", "ORDER").put("external_id", "9")
                .put("header", "A buyer is looking").put("body", "Maize wanted").put("looking_for", "Dry maize").put("quantity", "20 bags")
                .put("location", "Eldoret").put("price", "KES 3000-3500").put("phone", "0722000111"));
        Robolectric.buildService(NotifyingDailyService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        until(() -> shadowOf(nm).size() == 1);
        Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        // The ORDER notification's Intent opens ViewSearch, not ViewHouse.
        ViewSearch screen = Robolectric.buildActivity(ViewSearch.class, open).setup().get();
        // Reading from the root view collects every label on the screen, not just one field.
        String shown = texts(screen.findViewById(R.id.txtLookingForlbl).getRootView());
        assertTrue(shown, shown.contains("Dry maize\nQuantity : 20 bags\nLocation : Eldoret\nPrice Range : KES 3000-3500\nCall 0722000111\n"));

        // a call asks for the permission first, and goes out once it is granted
        screen.findViewById(R.id.btnCallSearcher).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        // The permission asked for is CALL_PHONE, checked on the activity's last request.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = nextStarted();
        // The granted call is a direct ACTION_CALL to the buyer's number, not a dialer hand-off.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0722000111", call.getDataString());

        // Sharing the order builds one sentence from the phone, wanted item, price range, location
        // and quantity.
        screen.findViewById(R.id.btnShareOrder).performClick();
        String shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("0722000111 is looking for Dry maize at price range KES 3000-3500. Location : Eldoret. Quantity : 20 bags."));
    }

    @Test
    public void leavingTheProductListStopsItsRefresh() throws Exception {
        ActivityController<ListProducts> c = Robolectric.buildActivity(ListProducts.class).setup();
        ListView list = c.get().findViewById(R.id.list);
        // Waits until the list has an adapter, so the first load is done before requests are
        // counted.
        until(() -> list.getAdapter() != null);
        // a search still on its way when the screen closes (the server answers after this block)
        synchronized (server) {
            // Clearing requests here means only requests made from this point are counted.
            server.requests.clear();
            ((SearchView) c.get().findViewById(R.id.listProductsFilter)).setQuery("tomato", true);
            // The screen is torn down while the search is still unanswered.
            c.pause().stop().destroy();
        }
        // In ten minutes only the search sent before the close appears; nothing further is asked
        // once the screen is gone.
        assertEquals("[get_products_suggested]", afterTenMinutes());
    }

    @Test
    public void leavingTheProductStopsItsRefresh() throws Exception {
        ActivityController<ViewHouse> c = Robolectric.buildActivity(ViewHouse.class, new Intent(app, ViewHouse.class).putExtra("product_id", "1")).setup();
        TabLayout tabs = c.get().findViewById(R.id.tabs);
        // Going through tab 1 to tab 2 makes the seller-products tab load.
        show(tabs, 1, 2);
        ListView others = fragment(c.get(), KibandaProducts.class).findViewById(R.id.list);
        until(() -> others.getAdapter() != null);
        // back on the details, the seller's other products are no longer fetched
        show(tabs, 1, 0);
        // Pending work is drained first, so the count that follows holds only new requests.
        settle();
        served();
        // With the details tab back in front, ten minutes pass with no request at all.
        assertEquals("[]", afterTenMinutes());

        // both tabs ask again, and the screen closes before the server answers them
        synchronized (server) {
            // Tabs 2 and 0 each ask again, and the activity is destroyed before the server
            // answers.
            show(tabs, 1, 2, 1, 0);
            c.pause().stop().destroy();
        }
        // Only the three requests sent before the close appear, in this order; none follow.
        assertEquals("[get_kibanda_products, get_product, add_views]", afterTenMinutes());

        // a product left before its details and reviews have come
        synchronized (server) {
            // A fresh ViewHouse is created and destroyed while the server cannot answer yet.
            Robolectric.buildActivity(ViewHouse.class, new Intent(app, ViewHouse.class).putExtra("product_id", "1")).setup().pause().stop().destroy();
        }
        // Only the presence of get_reviews is checked, so other requests and their order are left
        // open.
        assertTrue(afterTenMinutes().contains("get_reviews"));
    }

    @Test
    public void callWithoutTheSellersNumberStartsNothing() throws Exception {
        signIn("1", "Amina Wanjiru");
        // Product "99" is not on the server, so no seller number is ever loaded.
        ViewHouse screen = Robolectric.buildActivity(ViewHouse.class, new Intent(app, ViewHouse.class).putExtra("product_id", "99")).setup().get();
        View details = fragment(screen, ProductDetailsFragment.class);
        assertEquals("No such product", dialog());
        // no number to call: neither the grant nor a tap with the permission held starts a call
        details.findViewById(R.id.btnCallSeller).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        details.findViewById(R.id.btnCallSeller).performClick();
        // Even with the permission held, the tap starts nothing, since there is no number.
        assertNull(nextStarted());
        settle();
        // Only the VIEW action is recorded; no CALL follows the failed taps.
        assertEquals("[VIEW]", actions());
    }

    @Test
    public void photoCardsAfterADelete() throws Exception {
        // Three photos: the first heads the page, so the strip holds the other two.
        server.products.get("1").getJSONArray("photos").put(photo("51", "Front")).put(photo("52", "Kitchen")).put(photo("53", "Garden"));
        ViewHouse screen = Robolectric.buildActivity(ViewHouse.class, new Intent(app, ViewHouse.class).putExtra("product_id", "1")).setup().get();
        ViewGroup strip = fragment(screen, ProductDetailsFragment.class).findViewById(R.id.lytImagesScroll);
        until(() -> texts(strip).equals("Kitchen\nGarden\n"));
        // A long press on the first card opens a popup whose second item, index 1, is the delete
        // choice.
        strip.getChildAt(0).performLongClick();
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView());
        assertEquals("Delete Photo", items.getAdapter().getItem(1).toString());
        // The click is given position 1 and id 1 with no row view; the deleted card leaves the
        // strip at once.
        items.performItemClick(null, 1, 1);
        // the card left is now the first: a long press shows it
        assertEquals("Garden\n", texts(strip));
        // The server must drop to two photos before the remaining card is pressed.
        until(() -> server.products.get("1").getJSONArray("photos").length() == 2);
        strip.getChildAt(0).performLongClick();
        // The card now at position 0 names Garden, so the press is tied to the card, not its old
        // index.
        assertEquals("You clicked on me : Garden", ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject photo(String id, String name) throws Exception {
        // Builds one photo record with path "photos/<id>.jpg", its id and its caption.
        return new JSONObject().put("photo", "photos/" + id + ".jpg").put("photo_id", id).put("pic_name", name);
    }

    /**
     * Scans every attached fragment on each poll, because tabs attach their fragments after setup;
     * the last matching fragment with a view wins.
     */
    private static View fragment(ViewHouse screen, Class<? extends Fragment> type) throws Exception {
        // A one-slot array lets the lambda store the result, as captured locals must be
        // effectively final.
        View[] found = new View[1];
        until(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f.getView();
            return found[0] != null;
        });
        return found[0];
    }

    /** Selects the tabs one after the other, as a user going across them. */
    private static void show(TabLayout tabs, int... path) {
        for (int tab : path) {
            tabs.getTabAt(tab).select();
            // Idling the main looper after each select lets that tab's fragment work run before
            // the next tab is chosen.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String actions() throws Exception {
        StringBuilder b = new StringBuilder();
        // Joins the action names with ", " and no leading separator, so an empty list gives "[]".
        for (JSONObject a : server.actions) b.append(b.length() == 0 ? "" : ", ").append(a.getString("action"));
        return "[" + b + "]";
    }
}
