/*
 * Checks with Robolectric that the app's launcher entry opens the sign-in form with both fields
 * and an enabled sign-in button, and that signing in with an empty identity puts the
 * identity-required message on that field.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void fresh() {
        // Runs before each test, so every test starts from what Host.serve and then Host.reset
        // leave.
        Host.serve();
        Host.reset();
    }

    @Test
    public void startOpensTheSignInForm() {
        // Taking the intent from the package manager also proves the package's launch entry is
        // LoginActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.midevex.pos");
        assertNotNull(launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.edit_identity));
        assertNotNull(activity.findViewById(R.id.edit_password));
        assertTrue(activity.findViewById(R.id.button_sign_in).isEnabled());
    }

    @Test
    public void emptyIdentityShowsItsError() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.button_sign_in).performClick();
        // Runs the main looper's queued work so posted validation finishes before the error is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView identity = activity.findViewById(R.id.edit_identity);
        // getError returns a CharSequence; String.valueOf makes it comparable, and no error
        // becomes "null" and fails.
        assertEquals(activity.getString(R.string.identity_required), String.valueOf(identity.getError()));
    }
}
