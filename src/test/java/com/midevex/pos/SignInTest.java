/*
 * Checks sign-in. Each staff role lands on the till with products loaded and the shop's name in
 * the toolbar, and the customer account lands on the customer screen. A second test drives the
 * login form directly. It covers the local check for an empty password and the server's answer to
 * a wrong one.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void staffOpenTheTillAndTheCustomerHerAccount() {
        // Each row is an identity and password pair. Every staff role must open PosActivity and
        // see a product list that is not empty before the title is checked.
        for (String[] staff : new String[][] {{Ui.OWNER, Ui.OWNER_PASSWORD}, {Ui.MANAGER, Ui.MANAGER_PASSWORD}, {Ui.CASHIER, Ui.CASHIER_PASSWORD}}) {
            Activity till = Ui.signIn(staff[0], staff[1]);
            assertTrue(till instanceof PosActivity);
            RecyclerView products = till.findViewById(R.id.recycler_products);
            Ui.await(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
            assertEquals("Greenz Mart", String.valueOf(((MaterialToolbar) till.findViewById(R.id.toolbar)).getTitle()));
        }
        assertTrue(Ui.signIn(Ui.CUSTOMER, Ui.CUSTOMER_PASSWORD) instanceof CustomerActivity);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndAnEmptyOneItsError() {
        Host.serve();
        Host.reset();
        // The login screen is built directly rather than through Ui.signIn, so its fields and
        // error views can be driven one by one.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.type(login, R.id.edit_identity, Ui.CASHIER);
        // With no password typed, the form sets password_required as the error on the password
        // field.
        login.findViewById(R.id.button_sign_in).performClick();
        assertEquals(login.getString(R.string.password_required), String.valueOf(((TextView) login.findViewById(R.id.edit_password)).getError()));
        Ui.type(login, R.id.edit_password, "not-the-password");
        login.findViewById(R.id.button_sign_in).performClick();
        TextView error = login.findViewById(R.id.text_login_error);
        // The wrong-password message arrives only after a reply, so the test waits for the error
        // view to become visible. It then expects the server's text verbatim.
        Ui.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Incorrect email/phone or password", error.getText().toString());
        // A refused sign-in must not start any activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
