/*
 * Robolectric tests that drive the account screens through their views against the server object
 * from Harness. They cover the welcome screen, registration with its two terms popups, the code
 * check, and login. Private helpers open the launcher activity, wait for and check the next
 * started screen, find and accept a terms popup, and fill the registration form. Each test then
 * checks the server's stored clients, the CYPHER_DATA preferences and the dialogs shown.
 */
package com.fenmetia.taphao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 1-4: welcome, register, verify the code, login; and the checks they rest on. */
public class AccountTest extends Harness {

    /** The launcher activity the manifest names, opened as a user opens it. */
    private Activity launch() throws Exception {
        // Using the manifest's launcher Intent makes the test start from whatever activity the app
        // declares as its entry, not from a fixed class.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name in the Intent is loaded and built with setup(), which takes the activity
        // through create, start and resume like a real launch.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    /** The next screen the app starts, once started; it must be of the class given. */
    private Intent started(Class<?> cls) throws Exception {
        // The next start can follow a server reply, so the helper waits for it before taking it
        // from the queue; a screen of another class fails the check.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = nextStarted();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static SharedPreferences session(Activity a) {
        return a.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
    }

    /** The terms popup on screen, or null. */
    private static View popup(Activity a) {
        // The window manager shadow lists every attached window view. Scanning from the end
        // returns the newest one holding btnProceed, so when two popups are open the later one is
        // found.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        for (int i = views.size() - 1; i >= 0; i--)
            if (views.get(i).findViewById(R.id.btnProceed) != null) return views.get(i);
        return null;
    }

    /** Ticks the box of the popup on screen and proceeds; returns the page it showed. */
    private static String agree(Activity a) {
        View p = popup(a);
        // The WebView's last loaded page is read before proceeding, which lets register() check
        // that the tenants terms come before the landlords terms.
        String page = shadowOf((WebView) p.findViewById(R.id.webTenants)).getLastLoadedUrl();
        ((CheckBox) p.findViewById(R.id.checkTenantTerms)).setChecked(true);
        p.findViewById(R.id.btnProceed).performClick();
        return page;
    }

    /** Welcome → Register, filled in for a new client, the phone typed without its leading 0. */
    private Register registerForm() throws Exception {
        click(launch(), R.id.btnRegWelcome);
        Register reg = Robolectric.buildActivity(Register.class, started(Register.class)).setup().get();
        type(reg, R.id.txt_full_name_reg, "Juma Otieno");
        // The phone is typed with spaces and without its leading 0, so the stored number
        // "0722000111" shows that the phone is normalised.
        type(reg, R.id.txt_phone_reg, "722 000 111");
        type(reg, R.id.txt_email_reg, "juma@example.com");
        type(reg, R.id.txt_password_reg, "4321");
        type(reg, R.id.txt_confirm_password_reg, "4321");
        ((Spinner) reg.findViewById(R.id.spinCountry)).setSelection(1);
        return reg;
    }

    /** Registers through both terms popups; the Intent of the OTP screen it opens. */
    private Intent register() throws Exception {
        Register reg = registerForm();
        click(reg, R.id.btn_register_reg);
        // Each popup must be ticked and proceeded, tenants first and landlords second, before the
        // code screen starts.
        assertEquals("file:///android_asset/tenants.html", agree(reg));
        assertEquals("file:///android_asset/landlords.html", agree(reg));
        Intent otp = started(OTP.class);
        // Clearing the shadow's record of the latest alert dialog keeps a dialog from registration
        // out of later checks.
        ShadowAlertDialog.reset();
        return otp;
    }

    private Login login() throws Exception {
        click(launch(), R.id.btnLoginMain);
        return Robolectric.buildActivity(Login.class, started(Login.class)).setup().get();
    }

    @Test
    public void welcomeShowsAProductAndForwardsAStoredClient() throws Exception {
        Activity welcome = launch();
        // Both buttons must show their labels, Login first and Register second.
        assertEquals("Login\nRegister\n", texts(welcome.findViewById(R.id.btnLoginMain)) + texts(welcome.findViewById(R.id.btnRegWelcome)));
        ListView list = welcome.findViewById(R.id.list);
        // The product list loads after a server reply, so the test waits for its single row before
        // checking it shows product "3"'s name.
        until(() -> list.getChildCount() == 1);
        assertTrue(texts(list).contains(server.products.get("3").getString("product_name")));
        // With no stored client, the welcome screen starts no other screen.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Once a client is stored, a new launch forwards to MyMainDashboard and finishes the
        // welcome screen.
        signIn("1", "Amina Wanjiru");
        Activity again = launch();
        started(MyMainDashboard.class);
        assertTrue(again.isFinishing());
    }

    /** Welcome asks for its product again after six minutes, and stops once closed, also when it forwards a stored client. */
    @Test
    public void welcomeRefreshesItsProductUntilClosed() throws Exception {
        ActivityController<WelcomeDashboard> welcome = Robolectric.buildActivity(WelcomeDashboard.class).setup();
        // Moving the main looper clock six minutes forward lets the refresh fire once, giving the
        // first load plus one refresh, two requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        until(() -> asked("get_products") == 2);
        welcome.pause().stop().destroy();
        signIn("1", "Amina Wanjiru");
        // A welcome screen that forwards a stored client still makes its first load, which raises
        // the count to three.
        ActivityController<WelcomeDashboard> forwarding = Robolectric.buildActivity(WelcomeDashboard.class).setup();
        started(MyMainDashboard.class);
        forwarding.pause().stop().destroy();
        until(() -> asked("get_products") == 3);
        // With both screens destroyed, ten more minutes must add no request, so the count staying
        // at three shows the refresh has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        settle();
        assertEquals(3, asked("get_products"));
    }

    @Test
    public void registerGoesThroughBothTermsToTheCodeScreen() throws Exception {
        // The code screen's Intent carries the new client's id, which is used to look up what the
        // server stored.
        JSONObject c = server.clients.get(register().getStringExtra("client_id"));
        assertEquals("Juma Otieno", c.getString("full_name"));
        assertEquals("0722000111", c.getString("phone"));
        assertEquals("juma@example.com", c.getString("email"));
        assertEquals("4321", c.getString("password"));
        assertEquals("+254", c.getString("country"));
        // A new client stays unverified until the code is entered.
        assertFalse(c.getBoolean("verified"));
    }

    @Test
    public void theCodeSignsInAndResendSendsANewOneOrRedirects() throws Exception {
        Intent intent = register();
        String id = intent.getStringExtra("client_id");
        OTP otp = Robolectric.buildActivity(OTP.class, intent).setup().get();
        // Removing the stored code means resend must issue a fresh one; the code typed below is
        // read from the server after the resend.
        server.codes.remove(id);
        click(otp, R.id.btnResendOTP);
        assertTrue(dialog().startsWith("A new code was sent"));

        type(otp, R.id.txtCodeOTP, server.code(id));
        click(otp, R.id.btnVerifyOTP);
        started(MyMainDashboard.class);
        // A correct code signs the client in: the session holds the new id and name, and the
        // client is marked verified.
        assertEquals(id, session(otp).getString("client_id", null));
        assertEquals("Juma Otieno", session(otp).getString("client_name", null));
        assertTrue(server.clients.get(id).getBoolean("verified"));
        assertTrue(otp.isFinishing());

        // the code screen again (still in the back stack) for the now verified client
        click(Robolectric.buildActivity(OTP.class, intent).setup().get(), R.id.btnResendOTP);
        // For a client already verified, resend opens MyDashboard with the id and name as extras
        // instead of sending a code.
        Intent dash = started(MyDashboard.class);
        assertEquals(id, dash.getStringExtra("client_id"));
        assertEquals("Juma Otieno", dash.getStringExtra("client_name"));
    }

    @Test
    public void loginFromWelcomeSignsIn() throws Exception {
        Login login = login();
        type(login, R.id.txtPhoneLogin, "0712345678");
        type(login, R.id.txtPasswordLogin, "1234");
        click(login, R.id.btnLogin);
        started(MyMainDashboard.class);
        assertEquals("1", session(login).getString("client_id", null));
        assertEquals("Amina Wanjiru", session(login).getString("client_name", null));
    }

    @Test
    public void registerRefusesBadFormsUntickedTermsAndAKnownPhone() throws Exception {
        Register reg = registerForm();
        Spinner country = reg.findViewById(R.id.spinCountry);
        // Each row gives a field, a bad value, the good value and the expected dialog. The good
        // value is restored after each row, so every attempt has exactly one problem.
        Object[][] cases = {
                {R.id.txt_full_name_reg, "", "Juma Otieno", "All fields are required"},
                {R.id.txt_email_reg, "juma@example", "juma@example.com", "Email is not valid"},
                {R.id.txt_confirm_password_reg, "4322", "4321", "Pin do not match"}};
        for (Object[] c : cases) {
            type(reg, (Integer) c[0], (String) c[1]);
            click(reg, R.id.btn_register_reg);
            assertEquals(c[3], dialog());
            // Each refusal happens before any terms popup opens.
            assertNull(popup(reg));
            type(reg, (Integer) c[0], (String) c[2]);
        }
        // Position 0 is the country prompt, which counts as no choice.
        country.setSelection(0);
        click(reg, R.id.btn_register_reg);
        assertEquals("Select your country", dialog());
        assertNull(popup(reg));
        country.setSelection(2);

        // a phone already registered, typed without its 0, is refused by the server
        type(reg, R.id.txt_phone_reg, "712345678");
        click(reg, R.id.btn_register_reg);
        // Both popups are accepted so that the request reaches the server, which then refuses the
        // known phone.
        agree(reg);
        agree(reg);
        assertTrue(dialog().startsWith("This phone number is already registered"));

        click(reg, R.id.btn_register_reg);
        View tenants = popup(reg);
        // Proceeding without ticking the box shows a dialog and leaves the same popup on screen;
        // the same is checked below for the landlords popup.
        tenants.findViewById(R.id.btnProceed).performClick();
        assertEquals("You have to agree in order to proceed", dialog());
        assertSame(tenants, popup(reg));
        agree(reg);
        View landlords = popup(reg);
        landlords.findViewById(R.id.btnProceed).performClick();
        assertEquals("You have to agree in order to proceed", dialog());
        assertSame(landlords, popup(reg));
        settle();
        // After all these attempts the server still holds only its one existing client, and no
        // screen was started.
        assertEquals(1, server.clients.size());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void anEmptyOrWrongCodeIsRefused() throws Exception {
        Intent intent = register();
        String id = intent.getStringExtra("client_id");
        OTP otp = Robolectric.buildActivity(OTP.class, intent).setup().get();
        click(otp, R.id.btnVerifyOTP);
        assertEquals("Enter the verification code", dialog());
        // Appending "0" makes the entry one digit longer than the real code, so it cannot match.
        type(otp, R.id.txtCodeOTP, server.code(id) + "0");
        click(otp, R.id.btnVerifyOTP);
        assertEquals("Wrong verification code", dialog());
        assertFalse(server.clients.get(id).getBoolean("verified"));
        // A refused code leaves the client unverified and writes nothing to the session.
        assertNull(session(otp).getString("client_id", null));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPin() throws Exception {
        Login login = login();
        click(login, R.id.btnLogin);
        assertEquals("Enter your phone number and PIN", dialog());
        type(login, R.id.txtPhoneLogin, "0712345678");
        // The existing client's PIN is "1234", as the successful login test uses, so "4321" is
        // wrong.
        type(login, R.id.txtPasswordLogin, "4321");
        click(login, R.id.btnLogin);
        assertEquals("Wrong phone number or PIN", dialog());
        assertNull(session(login).getString("client_id", null));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
