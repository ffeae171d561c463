package com.fenmetia.taphao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetia.taphao.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test against a fresh stand-in server on the port of the app's server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // getPort is -1 when the URL names no port, so the server setting is expected to carry
        // one.
        server = new StubServer(java.net.URI.create(app.getString(R.string.server_url)).getPort());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (replies come back from background threads). */
    protected static void until(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each give about ten seconds before it gives up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lets the requests in flight come back. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** How many requests with this tag the stand-in server has served. */
    protected int asked(String tag) {
        synchronized (server) {
            return java.util.Collections.frequency(server.requests, tag);
        }
    }

    /** The requests (photos left out) served once ten more minutes went by; fails on a crash in any thread. */
    protected String afterTenMinutes() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Background threads that die on an exception would otherwise go unnoticed, so every crash
        // is collected here; the finally block sets the handler back to null so later tests do not
        // inherit it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            settle();
            // Moves the shadow clock ten minutes ahead, running every delayed or repeating task
            // that falls due. The settle on each side lets replies already in flight, and the ones
            // those timers start, come back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals("[]", crashes.toString());
        return served();
    }

    /** The requests (photos left out) served since the last look. */
    protected String served() {
        synchronized (server) {
            List<String> r = new ArrayList<>();
            // Empty tags and photo downloads are dropped. Clearing the list makes each call report
            // only what arrived since the previous one.
            for (String tag : server.requests) if (!tag.isEmpty() && !tag.startsWith("photos/")) r.add(tag);
            server.requests.clear();
            return r.toString();
        }
    }

    /** Closes the screen: it asks the server for nothing more in the next ten minutes. */
    protected void quietOnceClosed(ActivityController<?> screen) throws Exception {
        screen.pause().stop().destroy();
        settle();
        // Throws away the requests made while the screen was open or closing, so only later ones
        // count.
        served();
        assertEquals(screen.get().getClass().getSimpleName(), "[]", afterTenMinutes());
    }

    /** The list inside a view, such as a popup menu's items. */
    protected static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i)) != null) return find(((ViewGroup) v).getChildAt(i));
        return null;
    }

    protected void signIn(String clientId, String name) {
        app.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).edit().putString("client_id", clientId).putString("client_name", name).commit();
    }

    /** The message of the newest dialog (not the "Please wait" one), once one has been shown since the last call. */
    protected static String dialog() throws Exception {
        // ProgressDialog extends AlertDialog, so the latest alert can be the wait dialog; in that
        // case it keeps waiting.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so the next call waits for a new dialog instead of returning this one again.
        ShadowAlertDialog.reset();
        return String.valueOf(shadowOf(d).getMessage());
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Every text shown under a view, one per line. */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Only each view's own visibility is checked, so the children of a hidden group are still
        // walked.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
