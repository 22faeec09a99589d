package com.midevex.pos;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Drives screens as a person would: waits for the stand-in's replies, finds views by their text. */
final class Ui {
    static final String OWNER = "owner@greenzmart.example", OWNER_PASSWORD = "owner-pass-2026";
    static final String MANAGER = "manager@greenzmart.example", MANAGER_PASSWORD = "manager-pass-2026";
    static final String CASHIER = "cashier@greenzmart.example", CASHIER_PASSWORD = "cashier-pass-2026";
    static final String CUSTOMER = "ali.raza@mail.example", CUSTOMER_PASSWORD = "customer-pass-2026";

    private Ui() {}

    /** Runs the main looper until the condition holds, giving background replies up to 30 s to arrive. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits out the till's quiet reload after a sale: it first syncs saved bills, and its reply
     * redraws the open workspace tab, dropping a page a tap has just asked for.
     */
    static void reloaded(Activity till) {
        await(() -> {
            try {
                return !(Boolean) Host.field(till, "bootstrapLoading");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static String texts(Activity activity) {
        return Host.texts(root(activity));
    }

    /** The first visible view whose text (or hint) equals the given text, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text.contentEquals(t.getText()) || (t.getHint() != null && text.contentEquals(t.getHint()))) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        View view = find(root(activity), text);
        assertNotNull("No view shows \"" + text + "\" in:\n" + texts(activity), view);
        view.performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in through LoginActivity and starts the activity it opens, as Android would. */
    static Activity signIn(String identity, String password) {
        Host.serve();
        Host.reset();
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_identity, identity);
        type(login, R.id.edit_password, password);
        // Drops what earlier screens started (a till asks for the notification permission): the
        // newest started intent is taken next, and one of those would be taken before the reply.
        while (shadowOf(login).getNextStartedActivity() != null) { }
        login.findViewById(R.id.button_sign_in).performClick();
        Intent[] next = new Intent[1];
        // An earlier till's notification permission prompt (no component) may still be queued: skip it.
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return launch(next[0]);
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
