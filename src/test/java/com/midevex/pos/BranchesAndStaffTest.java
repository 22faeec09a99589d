/*
 * Exercises the owner's branch and staff management screens. Tests sign in, open the screen from a
 * tile on the More tab, fill forms by hint, confirm dialogs, and then wait until the list shows
 * "Updated" together with the saved values. Each change is also checked from another side: the
 * till's branch picker after an archive, the login error a disabled staff member or an old
 * password gets, and the tabs and tiles a cashier sees. A manager is refused in three places: no
 * tile, an activity that finishes at once, and a 403 from the server. The helpers are
 * package-visible statics.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BranchesAndStaffTest {
    /** The till then asks for no notification permission before the screens the tests open. */
    @Before
    public void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Signs in, waits for the till, opens More and taps the tile; null when there is no such tile. */
    static Activity tile(String identity, String password, String label) {
        // The till counts as loaded when either of the two fixture shop names shows, because the
        // identity may belong to either business.
        Activity till = Ui.signIn(identity, password);
        Ui.await(() -> Ui.find(Ui.root(till), "Greenz Mart") != null || Ui.texts(till).contains("Corner Chemist"));
        ((BottomNavigationView) till.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_more);
        Ui.await(() -> Ui.find(Ui.root(till), "Your workspace") != null);
        View view = Ui.find(Ui.root(till), label);
        // A missing label returns null, which is how a role without the tile is detected.
        if (view == null) return null;
        while (!view.isClickable()) view = (View) view.getParent();
        // The label is usually a text inside the tile, so the loop above climbs to the nearest
        // clickable ancestor before clicking.
        view.performClick();
        // Under Robolectric the click only records the intent, so Ui.launch is needed to build and
        // run the activity the tile asked for.
        return Ui.launch(shadowOf(till).getNextStartedActivity());
    }

    /** The card (or form) that holds the text; buttons in it are found with Ui.find. */
    static ViewGroup card(Activity activity, String text) {
        // Returns the direct parent of the matching view, so buttons looked up in it belong to
        // that card only. The assertion message lists every text on screen, so a missing card
        // shows what was there instead.
        View view = Ui.find(Ui.root(activity), text);
        assertNotNull("No \"" + text + "\" in:\n" + Ui.texts(activity), view);
        return (ViewGroup) view.getParent();
    }

    static void set(Activity activity, String hint, String value) {
        ((TextView) Ui.find(Ui.root(activity), hint)).setText(value);
    }

    /**
     * Ui.idle runs after the click, so the next lookup sees whatever the click changed.
     */
    static void tap(View parent, String text) {
        Ui.find(parent, text).performClick();
        Ui.idle();
    }

    /**
     * Presses the positive button of the latest dialog. If no AlertDialog has been shown, the cast
     * or the null dialog fails the test.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /**
     * The management screen counts as loaded once "Updated" appears.
     */
    private static Activity management() {
        Activity screen = tile(Ui.OWNER, Ui.OWNER_PASSWORD, "Branches & staff");
        Ui.await(() -> Ui.texts(screen).contains("Updated"));
        return screen;
    }

    /**
     * Both texts are required because "Updated" is already on screen from the load before the
     * save. Waiting on it alone would return before the save finished.
     */
    private static void saved(Activity screen, String shown) {
        Ui.await(() -> Ui.texts(screen).contains("Updated") && Ui.texts(screen).contains(shown));
    }

    /**
     * Resets Host and signs out first, then signs in on a fresh LoginActivity. It returns the
     * error text once the error view becomes visible, so a successful sign-in would hang the wait
     * rather than return.
     */
    private static String loginError(String identity, String password) {
        Host.reset();
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.type(login, R.id.edit_identity, identity);
        Ui.type(login, R.id.edit_password, password);
        login.findViewById(R.id.button_sign_in).performClick();
        TextView error = login.findViewById(R.id.text_login_error);
        Ui.await(() -> error.getVisibility() == View.VISIBLE);
        return error.getText().toString();
    }

    @Test
    public void ownerAddsEditsArchivesAndRestoresABranch() {
        Activity screen = management();
        Ui.click(screen, "Add branch");
        set(screen, "Branch name", " J ");
        Ui.click(screen, "Save branch");
        // No wait follows the click, so this check is done on the device before any request. " J "
        // is refused as "! Required".
        assertTrue(Ui.texts(screen).contains("! Required"));
        set(screen, "Branch name", "Johar Town");
        set(screen, "Address", "88 Khayaban-e-Firdousi");
        Ui.click(screen, "Save branch");
        saved(screen, "Johar Town");
        tap(card(screen, "Johar Town"), "Edit branch");
        set(screen, "Branch name", "Johar Town Block E");
        Ui.click(screen, "Save branch");
        saved(screen, "Johar Town Block E");
        // The address typed before the rename must still be on the card, although only the name
        // was edited.
        assertTrue(Host.texts(card(screen, "Johar Town Block E")).contains("88 Khayaban-e-Firdousi"));
        tap(card(screen, "Johar Town Block E"), "Archive branch");
        confirm();
        // Archiving keeps the card and marks it "Archived" instead of removing it.
        Ui.await(() -> Host.texts(card(screen, "Johar Town Block E")).contains("Archived"));

        // A fresh till session checks the archive from the till's side.
        Activity till = Ui.signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        Ui.await(() -> Ui.find(Ui.root(till), "Greenz Mart") != null);
        till.findViewById(R.id.toolbar).performClick();
        Ui.idle();
        // Tapping the toolbar opens the branch picker. Its adapter must hold no entry beginning
        // with the archived name, and the second entry must be the fixed other branch.
        ListAdapter picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < picker.getCount(); i++) assertFalse(picker.getItem(i).toString().startsWith("Johar Town"));
        assertEquals("DHA Phase 5", picker.getItem(1));

        // A new management screen is opened through tile, which signs in again, because the till
        // sign-in above replaced the session.
        Activity again = management();
        tap(card(again, "Johar Town Block E"), "Restore branch");
        confirm();
        Ui.await(() -> Host.texts(card(again, "Johar Town Block E")).contains("Active")
                && Ui.texts(again).contains("Updated"));
    }

    @Test
    public void ownerAddsEditsResetsDisablesAndEnablesACashierWhoSeesOnlyHerAccess() {
        Activity screen = management();
        // The staff tab title carries a count, so its exact text is read from the screen by
        // staffTab.
        tap(Ui.root(screen), staffTab(screen));
        Ui.click(screen, "Add staff member");
        set(screen, "Full name", "Sadia Noor");
        set(screen, "Email (or provide mobile)", "sadia@greenzmart.example");
        set(screen, "Temporary password (8+ characters)", "till-start-1");
        set(screen, "Confirm password", "till-start-1");
        // tick clicks only when the state differs, so these lines leave exactly one branch set
        // whatever the form's defaults are.
        tick(screen, "Gulberg", false);
        tick(screen, "DHA Phase 5", true);
        // Every permission label in StaffPermissions.EN is unticked except "Create sales", which
        // is why the card must read "1 permissions".
        for (String label : StaffPermissions.EN) tick(screen, label, label.equals("Create sales"));
        Ui.click(screen, "Save staff access");
        confirm();
        saved(screen, "Sadia Noor");
        // The first argument is the failure message, which dumps all the screen texts.
        assertTrue(Ui.texts(screen), Host.texts(card(screen, "Sadia Noor")).contains("DHA Phase 5\n1 permissions"));
        tap(card(screen, "Sadia Noor"), "Edit staff access");
        set(screen, "Mobile (or provide email)", "03215550177");
        Ui.click(screen, "Save staff access");
        confirm();
        // The mobile number added in the edit must show once the save completes.
        saved(screen, "03215550177");
        tap(card(screen, "Sadia Noor"), "Reset password");
        set(screen, "New password (8+ characters)", "till-second-2");
        set(screen, "Confirm password", "till-second-2");
        Ui.click(screen, "Update password");
        saved(screen, "Sadia Noor");
        tap(card(screen, "Sadia Noor"), "Disable staff");
        confirm();
        Ui.await(() -> Host.texts(card(screen, "Sadia Noor")).contains("cashier · Disabled"));
        // A disabled account is refused at sign-in with its own message, not the generic
        // credentials one.
        assertEquals("This account is disabled. Ask the shop owner to enable it", loginError("sadia@greenzmart.example", "till-second-2"));

        Activity again = management();
        tap(Ui.root(again), staffTab(again));
        tap(card(again, "Sadia Noor"), "Enable staff");
        confirm();
        Ui.await(() -> Host.texts(card(again, "Sadia Noor")).contains("cashier · Active"));
        // Once she is enabled again, the first temporary password gets the generic error, because
        // the reset replaced it.
        assertEquals("Incorrect email/phone or password", loginError("sadia@greenzmart.example", "till-start-1"));

        // Signs in with the mobile number added during the edit, which shows the edit made it a
        // sign-in identity.
        Activity till = Ui.signIn("03215550177", "till-second-2");
        Ui.await(() -> Ui.find(Ui.root(till), "Greenz Mart") != null);
        // The cashier has only one branch, so the session selects that branch's id.
        assertEquals("branch-dha", ApiClient.getInstance(till).getSessionStore().getSelectedBranchId());
        BottomNavigationView nav = till.findViewById(R.id.bottom_navigation);
        // With only "Create sales" granted, the Sale and More tabs show while Stock and Customers
        // are hidden.
        assertTrue(nav.getMenu().findItem(R.id.nav_sale).isVisible() && nav.getMenu().findItem(R.id.nav_more).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_stock).isVisible() || nav.getMenu().findItem(R.id.nav_customers).isVisible());
        nav.setSelectedItemId(R.id.nav_more);
        Ui.await(() -> Ui.find(Ui.root(till), "Your workspace") != null);
        String more = Ui.texts(till);
        assertTrue(more, more.contains("Online orders") && more.contains("Saved bills & sync"));
        // Each of these tiles is outside her access and must be missing from the More page.
        for (String hidden : new String[] {"Sales & receipts", "Overview", "Cash register", "Shop updates", "Branches & staff"}) {
            assertFalse(hidden, more.contains(hidden));
        }
    }

    @Test
    public void onlyTheOwnerManagesStaffAndNewPasswordsFollowTheRules() {
        // A manager gets no tile, and NativeManagementActivity started directly finishes during
        // setup.
        assertNull(tile(Ui.MANAGER, Ui.MANAGER_PASSWORD, "Branches & staff"));
        assertTrue(Robolectric.buildActivity(NativeManagementActivity.class).setup().get().isFinishing());
        // Starts as null so the wait ends on either callback; the server must refuse the staff
        // list with 403 and this message.
        String[] refused = {null};
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).businessRequest("GET", "staff", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement value) { refused[0] = "allowed"; }
            @Override public void onError(ApiException error) { refused[0] = error.getStatusCode() + " " + error.getMessage(); }
        });
        Ui.await(() -> refused[0] != null);
        assertEquals("403 Only the shop owner manages branches and staff", refused[0]);

        Activity screen = management();
        String tab = staffTab(screen);
        tap(Ui.root(screen), tab);
        Ui.click(screen, "Add staff member");
        set(screen, "Full name", "Short Pass");
        set(screen, "Email (or provide mobile)", "short.pass@greenzmart.example");
        set(screen, "Temporary password (8+ characters)", "seven77");
        set(screen, "Confirm password", "seven77");
        Ui.click(screen, "Save staff access");
        // Checks run in order, each one only after the one before it passes: length (seven
        // characters fails), then matching, then an email or mobile.
        assertTrue(Ui.texts(screen).contains("! Use 8–128 characters"));
        set(screen, "Temporary password (8+ characters)", "eight888");
        Ui.click(screen, "Save staff access");
        assertTrue(Ui.texts(screen).contains("! Passwords do not match"));
        set(screen, "Confirm password", "eight888");
        set(screen, "Email (or provide mobile)", "");
        Ui.click(screen, "Save staff access");
        assertTrue(Ui.texts(screen).contains("Provide an email or mobile for sign in."));
        // All three failures stop before the confirmation dialog, so no dialog has been shown in
        // this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Returns the first screen line starting with "Staff (", since the title holds a count. If
     * there is none, it fails with every text on screen.
     */
    private static String staffTab(Activity screen) {
        for (String line : Ui.texts(screen).split("\n")) if (line.startsWith("Staff (")) return line;
        throw new AssertionError(Ui.texts(screen));
    }

    /**
     * Clicks only when the box differs from the wanted state, so repeated calls are idempotent.
     */
    private static void tick(Activity screen, String label, boolean on) {
        CheckBox box = (CheckBox) Ui.find(Ui.root(screen), label);
        if (box.isChecked() != on) box.performClick();
    }
}
