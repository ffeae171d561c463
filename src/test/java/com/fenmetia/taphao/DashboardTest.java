/*
 * Exercises the signed-in dashboards, MyMainDashboard and MyDashboard, and the screens they lead
 * to, against the Harness test server. It checks the shown name, balance and products, which card,
 * drawer item or toolbar item opens which screen, logout, periodic refreshes, subscribing from the
 * wallet, asking for a top-up, and sending feedback. dashboard signs in client 1 and waits until
 * the product list has rows. drawer and options expose the menus for performIdentifierAction,
 * while opened and open read the next started Intent. open also builds that activity from the
 * app's own Intent so its extras carry through, and pick taps a subscription card and answers the
 * confirmation.
 */
package com.fenmetia.taphao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-8, 20, 21: the main dashboard, MyDashboard, subscribing, topping up, feedback, share and logout. */
public class DashboardTest extends Harness {

    /** The main dashboard of signed-in client 1, once its product list has arrived. */
    MyMainDashboard dashboard() throws Exception {
        // Client 1 is signed in before the activity is built, so the screen starts with that
        // session.
        signIn("1", "Amina Wanjiru");
        MyMainDashboard d = Robolectric.buildActivity(MyMainDashboard.class).setup().get();
        ListView list = d.findViewById(R.id.list);
        // Waits for laid-out rows, not just data, because callers read and click child views.
        until(() -> list.getChildCount() > 0);
        return d;
    }

    Menu drawer(Activity a) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    Menu options(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    String opened() {
        // Fails with an exception if the app started nothing, since the started Intent is read
        // without a null check.
        return nextStarted().getComponent().getClassName();
    }

    /** Starts the screen the app just asked for, with the app's own Intent. */
    <T extends Activity> T open(Class<T> cls) {
        Intent i = nextStarted();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Building from the started Intent, not a new one, keeps any extras the app put on it.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    @Test
    public void mainDashboardShowsNameBalanceAndProducts() throws Exception {
        // Credits 200 before the screen loads, so the balance label should read exactly 200.
        server.credit("1", 200);
        MyMainDashboard d = dashboard();
        TextView balance = d.findViewById(R.id.lblBalanceMyDashboard);
        // The balance arrives after the product rows, so it is awaited separately.
        until(() -> balance.getText().toString().equals("eBalance : 200"));
        assertEquals("Karibu Amina Wanjiru", ((TextView) d.findViewById(R.id.lblWelcome)).getText().toString());
        assertEquals("Not subscribed", ((TextView) d.findViewById(R.id.lblSubscriptioDashboard)).getText().toString());
        ListView list = d.findViewById(R.id.list);
        // Client 1 has one product on this list, the tomatoes with id "3".
        assertEquals(1, list.getCount());
        assertTrue(texts(list).contains("Fresh tomatoes"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = nextStarted();
        assertEquals(ViewHouse.class.getName(), view.getComponent().getClassName());
        assertEquals("3", view.getStringExtra("product_id"));
        Set<String> started = new HashSet<>();
        // Every scheduled alarm must repeat every 30000 ms (30 s); the set of targets ignores
        // order and repeats.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            assertEquals(30000, a.getIntervalMs());
            started.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(Set.of(NotifyingDailyService.class.getName(), SyncData.class.getName()), started);
    }

    @Test
    public void mainDashboardRefreshesProductsEverySixMinutesUntilClosed() throws Exception {
        signIn("1", "Amina Wanjiru");
        ActivityController<MyMainDashboard> screen = Robolectric.buildActivity(MyMainDashboard.class).setup();
        // Advancing the main looper by 365 s covers the load at 0 s and the refresh at 360 s, and
        // no more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(365));
        // get_products at 0 and 360 s makes 2; 37 pings means 0, 10, ..., 360 s.
        until(() -> asked("get_products") == 2 && asked("get_ping") >= 37);
        settle();
        assertEquals(37, asked("get_ping")); // one every 10 s, from 0 to 360 s
        // The controller is passed on so the screen can be closed and checked for silence.
        quietOnceClosed(screen);
    }

    @Test
    public void everyCardDrawerAndMenuItemOpensItsScreen() throws Exception {
        MyMainDashboard d = dashboard();
        assertNull(nextStarted()); // a signed-in client stays here
        // Each card is paired by index with the screen it must open, so both arrays keep the same
        // order and length.
        int[] cards = {R.id.cdAddNewProduct, R.id.cdListProducts, R.id.cdMyProductsDashboard, R.id.cdKnowledgeBase,
                R.id.btnSubscribeMain, R.id.btnTopupMain};
        Class<?>[] screens = {AddHouse.class, ListProducts.class, MyProducts.class, KBCategories.class,
                Subscription.class, TopupAccount.class};
        for (int i = 0; i < cards.length; i++) {
            // performClick returns true only when a click listener handled the tap.
            assertTrue(d.findViewById(cards[i]).performClick());
            assertEquals(screens[i].getName(), opened());
        }
        int[] items = {R.id.mnu_my_profile, R.id.mnu_my_library, R.id.mnu_topup, R.id.mnuFeedback};
        Class<?>[] drawn = {MyProfile.class, MyLibrary.class, TopupAccount.class, Feedback.class};
        for (int i = 0; i < items.length; i++) {
            // drawer is called for every item, so the drawer is open and its menu fresh each time.
            assertTrue(drawer(d).performIdentifierAction(items[i], 0));
            assertEquals(drawn[i].getName(), opened());
        }
        // Sharing from the drawer sends plain text that carries the app's package id.
        assertTrue(drawer(d).performIdentifierAction(R.id.mnuShare, 0));
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.fenmetia.taphao"));
        assertTrue(options(d).performIdentifierAction(R.id.mnuProfile, 0));
        assertEquals(MyProfile.class.getName(), opened());
        assertTrue(options(d).performIdentifierAction(R.id.mnuLibrary, 0));
        assertEquals(MyLibrary.class.getName(), opened());
        // None of these taps finishes the dashboard.
        assertFalse(d.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionAndOpensWelcome() throws Exception {
        MyMainDashboard d = dashboard();
        // The toolbar logout removes client_id from the session preferences.
        assertTrue(options(d).performIdentifierAction(R.id.mnuLogout, 0));
        assertFalse(app.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).contains("client_id"));
        assertEquals(WelcomeDashboard.class.getName(), opened());
        assertTrue(d.isFinishing());

        // A second dashboard tests the drawer logout, which must empty the whole preferences file.
        d = dashboard();
        assertTrue(drawer(d).performIdentifierAction(R.id.mnu_logout, 0));
        assertTrue(app.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(WelcomeDashboard.class.getName(), opened());
        assertTrue(d.isFinishing());
    }

    @Test
    public void myDashboardOpensForASignedInClient() throws Exception {
        // The session is signed in before the screen starts, matching the extras passed in the
        // Intent.
        signIn("1", "Amina Wanjiru");
        // as OTP's resend redirect starts it for a client already verified
        Intent i = new Intent(app, MyDashboard.class).putExtra("client_id", "1").putExtra("client_name", "Amina Wanjiru");
        MyDashboard d = Robolectric.buildActivity(MyDashboard.class, i).setup().get();
        ListView list = d.findViewById(R.id.list);
        until(() -> list.getChildCount() > 0);
        // This screen greets with "Welcome", while the main dashboard says "Karibu".
        assertEquals("Welcome Amina Wanjiru", ((TextView) d.findViewById(R.id.lblWelcome)).getText().toString());
        assertTrue(texts(list).contains("Fresh tomatoes"));
        // Nothing is started on open, so a signed-in client stays on this screen.
        assertNull(nextStarted());
        // Unlike the main dashboard, there is no knowledge-base card here.
        int[] cards = {R.id.cdAddNewProduct, R.id.cdListProducts, R.id.cdMyProductsDashboard, R.id.btnSubscribeMain, R.id.btnTopupMain};
        Class<?>[] screens = {AddHouse.class, ListProducts.class, MyProducts.class, Subscription.class, TopupAccount.class};
        for (int c = 0; c < cards.length; c++) {
            assertTrue(d.findViewById(cards[c]).performClick());
            assertEquals(screens[c].getName(), opened());
        }
    }

    @Test
    public void myDashboardRefreshesProductsUntilClosed() throws Exception {
        signIn("1", "Amina Wanjiru");
        ActivityController<MyDashboard> screen = Robolectric.buildActivity(MyDashboard.class).setup();
        // Six minutes on the main looper reach the second get_products.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        until(() -> asked("get_products") == 2);
        quietOnceClosed(screen);
    }

    /** Taps a package card and answers its confirmation with the given button. */
    void pick(Subscription s, int card, int button) {
        s.findViewById(card).performClick();
        // The dialog is read, then the record is reset, so the next pick sees only its own dialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        // The one-week card costs KES 500 for 7 days.
        assertEquals("You will be charged KES 500/- for 7 days access. Proceed?", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(button).performClick();
    }

    @Test
    public void subscribingPaysFromTheWallet() throws Exception {
        // 600 minus the 500 charge leaves the 100 checked below.
        server.credit("1", 600);
        dashboard().findViewById(R.id.btnSubscribeMain).performClick();
        Subscription s = open(Subscription.class);
        pick(s, R.id.card_one_week, DialogInterface.BUTTON_POSITIVE);
        until(() -> server.subscriptions.size() == 1);
        JSONObject sub = server.subscriptions.get(0);
        assertEquals("1", sub.getString("client"));
        assertEquals("WEEKLY", sub.getString("subscription"));
        assertEquals(100, server.clients.get("1").getInt("balance"));
        // The paid-until time must be more than six days ahead: seven days less the little time
        // the test takes.
        assertTrue(server.clients.get("1").getLong("timeout") > System.currentTimeMillis() + 6 * 86400000L);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Subscribed until "));
        // After paying, the app starts the main dashboard, which shows the new balance.
        MyMainDashboard back = open(MyMainDashboard.class);
        TextView balance = back.findViewById(R.id.lblBalanceMyDashboard);
        until(() -> balance.getText().toString().equals("eBalance : 100"));
        // The date after the toast's prefix must equal the dashboard's subscription label.
        assertEquals(ShadowToast.getTextOfLatestToast().replace("Subscribed until ", ""),
                ((TextView) back.findViewById(R.id.lblSubscriptioDashboard)).getText().toString());
    }

    @Test
    public void subscriptionRefusedWhileTheWalletIsShort() throws Exception {
        // A balance of 75 is below the 500 that the one-week card costs.
        server.credit("1", 75);
        signIn("1", "Amina Wanjiru");
        Subscription s = Robolectric.buildActivity(Subscription.class).setup().get();
        // Declining only shows a toast; no request goes out.
        pick(s, R.id.card_one_week, DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertEquals("Not Proceeding", ShadowToast.getTextOfLatestToast());
        pick(s, R.id.card_one_week, DialogInterface.BUTTON_POSITIVE);
        // Accepting with a short wallet gives a dialog and changes nothing: no subscription,
        // balance still 75, timeout 0.
        assertEquals("Your e-wallet balance (KES 75) is below KES 500: top up first", dialog());
        assertTrue(server.subscriptions.isEmpty());
        assertEquals(75, server.clients.get("1").getInt("balance"));
        assertEquals(0L, server.clients.get("1").getLong("timeout"));
        // Neither answer leaves this screen.
        assertNull(nextStarted());
    }

    @Test
    public void topUpIsAskedForButTheStandInLeavesItUnpaid() throws Exception {
        // A balance of 40 is kept so the unchanged balance after the top-up can be checked.
        server.credit("1", 40);
        MyMainDashboard d = dashboard();
        assertTrue(drawer(d).performIdentifierAction(R.id.mnu_topup, 0));
        TopupAccount t = open(TopupAccount.class);
        t.findViewById(R.id.btnTopup).performClick();
        // An empty amount is refused on the screen, before any request.
        assertEquals("Enter the amount", dialog());
        assertTrue(server.topups.isEmpty());
        ((EditText) t.findViewById(R.id.txtAmountTopup)).setText("500");
        t.findViewById(R.id.btnTopup).performClick();
        // The top-up is recorded once, with amount "500" as text and status UNPAID, and the
        // balance stays at 40.
        assertTrue(dialog().startsWith("Payment not made"));
        assertEquals(1, server.topups.size());
        JSONObject top = server.topups.get(0);
        assertEquals("1", top.getString("client"));
        assertEquals("500", top.getString("amount"));
        assertEquals("UNPAID", top.getString("status"));
        assertEquals(40, server.clients.get("1").getInt("balance"));
    }

    @Test
    public void feedbackFromTheDrawerIsStored() throws Exception {
        MyMainDashboard d = dashboard();
        assertTrue(drawer(d).performIdentifierAction(R.id.mnuFeedback, 0));
        Feedback f = open(Feedback.class);
        EditText text = f.findViewById(R.id.txtFeedback);
        text.setText("Please add more dairy books");
        // Sending stores the message against client 1 and clears the field once the thank-you
        // dialog shows.
        f.findViewById(R.id.btnSendFeedback).performClick();
        assertEquals("Thank you for your feedback", dialog());
        assertEquals(1, server.feedback.size());
        assertEquals("1", server.feedback.get(0).getString("client"));
        assertEquals("Please add more dairy books", server.feedback.get(0).getString("message"));
        assertEquals("", text.getText().toString());
    }
}
