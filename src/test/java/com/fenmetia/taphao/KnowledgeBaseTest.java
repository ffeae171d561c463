/*
 * Drives the knowledge-base screens against the server that Harness starts. The categories grid
 * opens a category list, a search narrows that list, and a tapped row opens ViewKB. For a book the
 * client does not own, ViewKB first offers it for sale, and after the sale the e-wallet is charged
 * and the body loads. Each test seeds the server state it needs (wallet credit, library contents)
 * and signs in before building any screen. It then checks both what the screens show and what the
 * server recorded. Replies come back on background threads, so every UI check goes through rows,
 * shown or until, which idle the main looper and poll instead of asserting at once.
 */
package com.fenmetia.taphao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.SearchView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 and 17: the knowledge base (a priced book bought from the e-wallet) and my library. */
public class KnowledgeBaseTest extends Harness {

    @Test
    public void buyABook() throws Exception {
        signIn("1", "Amina Wanjiru");
        // Sixty in the wallet covers the KES 50 book and leaves 10, the balance checked after the
        // purchase (60 - 50 = 10).
        server.credit("1", 60);
        KBCategories categories = Robolectric.buildActivity(KBCategories.class).setup().get();
        // Waits for both category cells to exist as laid-out children, because texts walks child
        // views, not the adapter.
        AbsListView grid = rows(categories.findViewById(R.id.gridview), 2);
        assertTrue(texts(grid), texts(grid).startsWith("Crop Farming\n2 ebooks\nLivestock\n2 ebooks\n"));
        // Robolectric only records the started activity, so the test takes that intent and builds
        // the next screen from it, keeping the extras the click put in.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent books = nextStarted();
        assertEquals(KnowledgeBase.class.getName(), books.getComponent().getClassName());

        KnowledgeBase category = Robolectric.buildActivity(KnowledgeBase.class, books).setup().get();
        // The header is built from the category that came in through the intent.
        assertEquals("Category : Crop Farming", texts(category.findViewById(R.id.txtCategory)).trim());
        AbsListView list = rows(category.findViewById(R.id.gridCategories), 2);
        assertTrue(texts(list), texts(list).contains("Tomato Farming for Profit\nKES 50\n"));
        ((SearchView) category.findViewById(R.id.listProductsFilter)).setQuery("tomato", true);
        // Waiting for a single row proves the submitted query has filtered the adapter before row
        // 0 is clicked.
        rows(list, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent book = nextStarted();
        assertEquals(ViewKB.class.getName(), book.getComponent().getClassName());

        // a priced book the client does not own is offered for sale, and paid from the e-wallet
        ViewKB screen = Robolectric.buildActivity(ViewKB.class, book).setup().get();
        // Opening a priced book the client does not own brings up the offer without any tap, so
        // the test only has to find it by title.
        AlertDialog offer = shown("Buy Book?");
        assertEquals("Buy \"Tomato Farming for Profit\" for KES 50 from your e-wallet?", shadowOf(offer).getMessage());
        // Confirming sends the purchase; the success dialog follows and the server balance must
        // have dropped from 60 to 10.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("You bought Tomato Farming for Profit", shadowOf(shown("Book Purchased")).getMessage());
        assertEquals(10, server.clients.get("1").getInt("balance"));
        WebView body = screen.findViewById(R.id.wbBody);
        // The body arrives through loadDataWithBaseURL only after the purchase, so the test polls
        // the shadow's last such call.
        until(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Raise seedlings in a nursery"));
        assertEquals("Tomato Farming for Profit", texts(screen.findViewById(R.id.txtTitleView)).trim());

        // The add succeeds here because the book was bought just above.
        screen.findViewById(R.id.btnAddToMyLibrary).performClick();
        assertEquals("Tomato Farming for Profit is in your library", shadowOf(shown("Book Added")).getMessage());
    }

    @Test
    public void bookRefusedWhileWalletShort() throws Exception {
        signIn("1", "Amina Wanjiru");
        // Thirty is below the price of 50, so the purchase must be refused with both amounts in
        // the message.
        server.credit("1", 30);
        // ViewKB is opened straight from an intent carrying product_id 2, without going through
        // the lists.
        ViewKB screen = Robolectric.buildActivity(ViewKB.class, new Intent(app, ViewKB.class).putExtra("product_id", "2")).setup().get();
        shown("Buy Book?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Your e-wallet balance (KES 30) is below KES 50: top up first", shadowOf(shown("Oops!!")).getMessage());
        // settle lets any follow-up replies arrive before checking that no body was loaded.
        settle();
        assertNull(shadowOf((WebView) screen.findViewById(R.id.wbBody)).getLastLoadDataWithBaseURL());
        // not owned, so it cannot go to the library either
        screen.findViewById(R.id.btnAddToMyLibrary).performClick();
        assertEquals("The book is not yours yet :-)", shadowOf(shown("Oops!")).getMessage());
        // Settles again, so that any purchase or library request would have reached the server
        // before its state is read.
        settle();
        assertEquals(30, server.clients.get("1").getInt("balance"));
        // Both maps stay empty: neither the refused purchase nor the refused add left a record on
        // the server.
        assertTrue(server.purchases.isEmpty() && server.libraries.isEmpty());
    }

    @Test
    public void myLibrary() throws Exception {
        signIn("1", "Amina Wanjiru");
        // Seeds the library with products 1 and 3 directly on the server; a LinkedHashSet keeps
        // their insertion order.
        server.libraries.put("1", new LinkedHashSet<>(Arrays.asList("1", "3")));
        MyLibrary screen = Robolectric.buildActivity(MyLibrary.class).setup().get();
        AbsListView list = rows(screen.findViewById(R.id.list), 2);
        assertTrue(texts(list), texts(list).startsWith("Growing Maize: A Starter Guide\nFREE\n"));
        ((SearchView) screen.findViewById(R.id.listProductsFilter)).setQuery("chicken", true);
        // The chicken query leaves one row, whose id 3 must then appear in the started intent's
        // product_id extra.
        rows(list, 1);
        assertTrue(texts(list), texts(list).startsWith("Kienyeji Chicken Basics\n"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent book = nextStarted();
        assertEquals("3", book.getStringExtra("product_id"));

        // This client was never credited, yet the body must load, because the book is already in
        // the library.
        ViewKB reader = Robolectric.buildActivity(ViewKB.class, book).setup().get();
        WebView body = reader.findViewById(R.id.wbBody);
        until(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Newcastle disease"));
    }

    @Test
    public void closedScreensStopAskingTheServer() throws Exception {
        signIn("1", "Amina Wanjiru");
        // KnowledgeBase gets its category through the id and cat_name extras.
        Intent category = new Intent(app, KnowledgeBase.class).putExtra("id", "1").putExtra("cat_name", "Crop Farming");
        for (ActivityController<?> screen : Arrays.asList(Robolectric.buildActivity(KBCategories.class),
                Robolectric.buildActivity(KnowledgeBase.class, category), Robolectric.buildActivity(MyLibrary.class))) {
            // The request count taken before setup lets the wait detect this screen's first
            // request, whatever earlier screens left in the log.
            int asked = server.requests.size();
            screen.setup();
            until(() -> server.requests.size() > asked);
            // Lets the rest of the opening requests finish, so they are not counted as traffic
            // after the close.
            settle();
            quietOnceClosed(screen);
        }
    }

    @Test
    public void pullToRefreshAsksTheServerAgain() throws Exception {
        signIn("1", "Amina Wanjiru");
        Intent category = new Intent(app, KnowledgeBase.class).putExtra("id", "1").putExtra("cat_name", "Crop Farming");
        // The listener each screen registered is read from SwipeRefreshLayout's private mListener
        // field; if that field were renamed, getDeclaredField would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Both screens are set up before the loop, so each one counts only its own tag.
        for (Activity screen : Arrays.asList(Robolectric.buildActivity(KnowledgeBase.class, category).setup().get(),
                Robolectric.buildActivity(MyLibrary.class).setup().get())) {
            // get_my_library is MyLibrary's tag and get_kb is the category list's tag.
            String tag = screen instanceof MyLibrary ? "get_my_library" : "get_kb";
            SwipeRefreshLayout swipe = screen.findViewById(R.id.swiperefresh);
            // One request and a stopped spinner mean the first load is done, so the next count can
            // only come from the refresh.
            until(() -> asked(tag) == 1 && !swipe.isRefreshing());
            // what the layout calls once the user has pulled the list down
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // A count of 2 shows the refresh sent exactly one new request, and the spinner must
            // stop again after the reply.
            until(() -> asked(tag) == 2 && !swipe.isRefreshing());
        }
    }

    /** Waits until the list shows that many rows, laid out. */
    private static AbsListView rows(AbsListView list, int count) throws Exception {
        // All three conditions must hold, because performItemClick and texts use the laid-out
        // children, not just the adapter count.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
        return list;
    }

    /** The shown dialog with that title (the progress dialogs come and go in between). */
    private static AlertDialog shown(String title) throws Exception {
        // The one-element array lets the lambda pass its match out, since a lambda can capture
        // only effectively final locals.
        AlertDialog[] found = new AlertDialog[1];
        until(() -> {
            // Only dialogs still showing count, and when several match, the last one in shown
            // order wins; String.valueOf turns a null title into text instead of throwing.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }
}
