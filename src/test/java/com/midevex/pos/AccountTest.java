/*
 * Drives the account screens end to end under Robolectric, starting each test after Host.serve,
 * Host.reset and a logout. Fields are found by their hint text and buttons by their label, and
 * each step waits with Ui.await until the expected text or started activity appears. The shared
 * helpers open the email-code screen and type the code Host reports as mailed. They also report
 * which activity a screen started, so the tests assert on class names. The password test puts the
 * customer's known password back in a finally block, whatever its assertions do.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Email codes, password reset, customer registration and where each role lands. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The logout comes after Host.reset, so no session left by the previous test carries into this
     * one.
     */
    @Before
    public void signedOut() {
        Host.serve();
        Host.reset();
        session().logout();
    }

    /**
     * The same ApiClient the screens use, so the tests read the session those screens stored.
     */
    private static ApiClient session() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Casts whatever Ui.find returns for the hint. A hint that is missing, or that belongs to a
     * view other than an EditText, makes the test fail here rather than skip the field.
     */
    private static void fill(Activity screen, String hint, String text) {
        ((EditText) Ui.find(Ui.root(screen), hint)).setText(text);
    }

    /**
     * Polls until the screen has started another activity and returns its class name. The
     * one-element array lets the lambda hand the intent out. getNextStartedActivity removes the
     * intent it returns, so a second call waits for a later start.
     */
    private static String opened(Activity screen) {
        Intent[] next = new Intent[1];
        Ui.await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /**
     * Requests a code and waits for the code field to appear before filling it with the code Host
     * reports for that address. The caller still has to press the verify button.
     */
    private static EmailLoginActivity codeSent(String purpose, String email) {
        EmailLoginActivity screen = Robolectric.buildActivity(EmailLoginActivity.class,
                new Intent().putExtra("purpose", purpose)).setup().get();
        fill(screen, "Registered email", email);
        Ui.click(screen, "Send code");
        Ui.await(() -> Ui.find(Ui.root(screen), "8-digit code") != null);
        fill(screen, "8-digit code", Host.mailedCode(email));
        return screen;
    }

    /**
     * Besides the success message, checks that the code field is gone, which shows the form left
     * the code step.
     */
    private static void resetPassword(String email, String password) {
        EmailLoginActivity screen = codeSent("reset", email);
        fill(screen, "New password (12+ characters)", password);
        fill(screen, "Confirm password", password);
        Ui.click(screen, "Verify & reset password");
        Ui.await(() -> Ui.texts(screen).contains("Your password has been changed. Sign in with your new password."));
        assertNull(Ui.find(Ui.root(screen), "8-digit code"));
    }

    @Test
    public void emailCodeSignsInAndResetsAForgottenPassword() {
        EmailLoginActivity screen = codeSent("login", Ui.MANAGER);
        String code = Host.mailedCode(Ui.MANAGER);
        // Types a code that cannot match: if the mailed code happens to be 12345678, the other
        // fixed value is used, so this first attempt always fails.
        fill(screen, "8-digit code", code.equals("12345678") ? "87654321" : "12345678");
        Ui.click(screen, "Verify & sign in");
        Ui.await(() -> Ui.texts(screen).contains("The code is not correct"));
        fill(screen, "8-digit code", code);
        Ui.click(screen, "Verify & sign in");
        assertEquals(PosActivity.class.getName(), opened(screen));

        // The reset changes the customer's password for every later test, so finally restores the
        // known password even when an assertion in the try block fails.
        try {
            resetPassword(Ui.CUSTOMER, "a-brand-new-secret");
            // A completed reset leaves no one signed in, even though the manager signed in earlier
            // in this test.
            assertFalse(session().getSessionStore().isLoggedIn());
            assertTrue(Ui.signIn(Ui.CUSTOMER, "a-brand-new-secret") instanceof CustomerActivity);
        } finally {
            resetPassword(Ui.CUSTOMER, Ui.CUSTOMER_PASSWORD);
        }
    }

    private static Activity register(String phone) {
        Activity form = Robolectric.buildActivity(CustomerRegisterActivity.class).setup().get();
        fill(form, "Full name", "Hina Tariq");
        fill(form, "Mobile number", phone);
        fill(form, "Password (at least 8 characters)", "hina-pass-1");
        fill(form, "Confirm password", "hina-pass-1");
        Ui.click(form, "Create customer account");
        return form;
    }

    @Test
    public void aNewCustomerRegistersOnceAndOpensHerAccount() {
        // Builds a seven-digit suffix from the clock: (nanoTime / 1000) % 9,000,000 plus 1,000,000
        // lies between 1000000 and 9999999. For example, a remainder of 234567 gives 03451234567,
        // so each run registers a number that is not yet in use.
        String phone = "0345" + (1_000_000 + (System.nanoTime() / 1000) % 9_000_000);
        assertEquals(CustomerActivity.class.getName(), opened(register(phone)));
        assertEquals("customer", session().getSessionStore().getUser().getRole());
        // Registering the same number a second time must show the duplicate message and start no
        // activity.
        Activity again = register(phone);
        Ui.await(() -> Ui.texts(again).contains("An account already uses this mobile number. Sign in instead"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * A platform-owner account is turned away by the app: the error text names another portal, no
     * activity starts, and isLoggedIn is false afterwards.
     */
    @Test
    public void aPlatformOwnerIsSignedOutAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.type(login, R.id.edit_identity, "admin@tillpoint.example");
        Ui.type(login, R.id.edit_password, "platform-pass-2026");
        login.findViewById(R.id.button_sign_in).performClick();
        TextView error = login.findViewById(R.id.text_login_error);
        Ui.await(() -> error.getText().toString().startsWith("Platform owner: use shop-portal.example."));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session().getSessionStore().isLoggedIn());
    }
}
