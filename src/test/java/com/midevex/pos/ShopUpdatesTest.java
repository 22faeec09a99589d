/*
 * Tests the owner's "Shop updates" screen end to end: choosing items, checking the title,
 * previewing, sending and listing sent updates. Each test drives the screen through Ui clicks,
 * then reads any dialog's text with Host.texts. The private helpers are meant to be used in order:
 * dialog or preview opens a dialog, counts reads its numbers, and send presses Send and reads the
 * numbers again from that same dialog. The notification permission is granted before every test.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ShopUpdatesTest {
    /**
     * Captures the recipient count and the sends left; for example "1 opted-in customers · 3 sends
     * left today" yields 1 and 3.
     */
    private static final Pattern COUNTS = Pattern.compile("(\\d+) opted-in customers · (\\d+) sends left today");

    @Before
    public void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static View preview(Activity shop) {
        return dialog(shop, "Preview update");
    }

    /**
     * Remembers the latest dialog before the click and waits until a different one is latest.
     * Without that, a dialog left from an earlier step could be returned as the new one. The decor
     * view is returned so that every text in the window can be searched.
     */
    private static View dialog(Activity shop, String button) {
        Dialog before = ShadowDialog.getLatestDialog();
        Ui.click(shop, button);
        Ui.await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Recipients and sends left as the preview (or the answer to a send) shows them. */
    private static int[] counts(View dialog) {
        Matcher m = COUNTS.matcher(Host.texts(dialog));
        // The dialog's full text is the failure message, so a mismatch shows what was on screen.
        assertTrue(Host.texts(dialog), m.find());
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    private static int[] send(Activity shop, View dialog) {
        // The numbers are read from the same dialog after the answer arrives, so the send's reply
        // is expected to replace the preview's counts in place.
        Ui.find(dialog, "Send update").performClick();
        Ui.await(() -> Host.texts(dialog).contains("Sent. Device alerts"));
        return counts(dialog);
    }

    private static String sentList(Activity shop) {
        return Host.texts(dialog(shop, "Sent updates"));
    }

    @Test
    public void ownerTellsCustomersAboutAnItemFromItsDetails() {
        Activity till = Ui.signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        Ui.await(() -> Ui.find(Ui.root(till), "Greenz Mart") != null);
        ((BottomNavigationView) till.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_stock);
        Ui.await(() -> Ui.find(Ui.root(till), "Black Tea 450g") != null);
        View item = Ui.find(Ui.root(till), "Black Tea 450g");
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        Ui.click(till, "Tell customers (preview first)");
        Activity shop = Ui.launch(shadowOf(till).getNextStartedActivity());
        Ui.await(() -> Ui.find(Ui.root(shop), "Preview update") != null);
        // The item whose details were open arrives already ticked; clicking Cola 1.5L adds a
        // second item.
        assertTrue(((CheckBox) Ui.find(Ui.root(shop), "Black Tea 450g")).isChecked());
        Ui.click(shop, "Cola 1.5L");
        BranchesAndStaffTest.set(shop, "Title", "Hi");
        // A two-character title fails the 3–100 rule, so the hint is shown and no dialog opens;
        // getLatestDialog stays null.
        Ui.click(shop, "Preview update");
        assertTrue(Ui.texts(shop).contains("Title: 3–100 characters; message: up to 400."));
        assertNull(ShadowDialog.getLatestDialog());

        BranchesAndStaffTest.set(shop, "Title", "Fresh tea and cola");
        BranchesAndStaffTest.set(shop, "Message (optional)", "Just in today");
        View dialog = preview(shop);
        String shown = Host.texts(dialog);
        // The preview lists each item with its unit price and tax rate. The cola comes before the
        // tea here, even though the tea was ticked first.
        assertTrue(shown, shown.contains("Fresh tea and cola\nJust in today\nCola 1.5L\nRs 180.00 / pcs · tax 17.00%\nBlack Tea 450g\nRs 1150.00 / pcs · tax 17.00%"));
        int[] before = counts(dialog);
        assertTrue(before[0] >= 1 && before[1] >= 1);
        int[] after = send(shop, dialog);
        // One send uses exactly one of the day's sends, and every recipient gets an inbox copy.
        assertEquals(before[1] - 1, after[1]);
        assertTrue(Ui.texts(shop).contains("Saved to customer inboxes: " + before[0]));
        // Send is disabled after it succeeds, so the same dialog cannot send a second time.
        assertFalse(Ui.find(dialog, "Send update").isEnabled());
        assertTrue(sentList(shop).contains("Fresh tea and cola · " + before[0]));
    }

    @Test
    public void atMostEightItemsAndThreeSendsADayAndARetriedSendIsNotSentTwice() {
        Activity shop = BranchesAndStaffTest.tile("owner@cornerchemist.example", "corner-pass-2026", "Shop updates");
        Ui.await(() -> Ui.find(Ui.root(shop), "Preview update") != null);
        String[] items = {"Plasters", "Cough Syrup", "Hand Wash", "Cotton Wool", "Face Masks", "Vitamin C", "Sun Cream", "Baby Wipes", "Thermometer"};
        // Nine names are clicked. The ninth, Thermometer, must stay unticked and raise the
        // eight-item limit message, while Baby Wipes, the eighth, is still included.
        for (String name : items) Ui.click(shop, name);
        assertFalse(((CheckBox) Ui.find(Ui.root(shop), "Thermometer")).isChecked());
        assertTrue(Ui.texts(shop).contains("Choose up to 8 items."));

        BranchesAndStaffTest.set(shop, "Title", "Week one");
        View first = preview(shop);
        assertTrue(Host.texts(first).contains("Baby Wipes") && !Host.texts(first).contains("Thermometer"));
        // A new day starts with 3 sends. The first send leaves 2, and a second preview of the same
        // update, sent again, still reports 2 because the retry is not counted as a new send.
        assertEquals(3, counts(first)[1]);
        assertEquals(2, send(shop, first)[1]);
        View again = preview(shop);
        assertEquals(2, send(shop, again)[1]);
        // Week two and Week three use up the remaining two sends, so the Week four preview shows 0
        // left and Send is disabled.
        for (String title : new String[] {"Week two", "Week three"}) {
            BranchesAndStaffTest.set(shop, "Title", title);
            send(shop, preview(shop));
        }
        BranchesAndStaffTest.set(shop, "Title", "Week four");
        View full = preview(shop);
        assertEquals(0, counts(full)[1]);
        assertFalse(Ui.find(full, "Send update").isEnabled());
        String sent = sentList(shop);
        assertTrue(sent, sent.contains("Week three · 1") && sent.contains("Week two · 1") && sent.contains("Week one · 1"));
        // Counting the " · " separators in the sent list gives 3: one line per distinct week, with
        // the retried Week one counted once.
        assertEquals(3, sent.split(" · ").length - 1);
    }
}
