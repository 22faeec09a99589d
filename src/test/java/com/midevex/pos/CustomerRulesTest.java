/*
 * Pins the rules the customer screens rest on. These cover which codes and links
 * ReceiptClaim.parse accepts, how missing JSON arrays and objects read, and how ShoppingMath
 * rounds basket lines and parses quantities. Those three call static helpers directly. The last
 * two tests sign in and drive CustomerActivity: one checks that history months step across a year
 * boundary, the other that a reply for a screen the customer has left does not redraw it.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;

/** The rules the customer's screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRulesTest {
    @Test
    public void receiptClaimTakesCodesAndOnlyTheShopsOwnLinks() {
        // A 20-character token of letters, digits, underscore and hyphen.
        String token = "AbCdEfGhIjKlMnOp_-12";
        // Surrounding spaces are trimmed before the token is returned.
        assertEquals(token, ReceiptClaim.parse("  " + token + " "));
        assertEquals(token, ReceiptClaim.parse("https://pos.shop.example/customer?claim=" + token));
        assertEquals(token, ReceiptClaim.parse("http://127.0.0.1:8765/customer/?from=qr&claim=" + token));
        // A percent-encoded underscore decodes back to the same token.
        assertEquals(token, ReceiptClaim.parse("https://shop.example/customer?claim=" + token.replace("_", "%5F")));
        // Each input must give "". The cases are null, a short code, a host not on the accepted
        // list, a user-info part, another path, a repeated claim parameter and a non-HTTP scheme.
        for (String refused : new String[] {null, "short-code", "https://pos-server.example/customer?claim=" + token,
                "https://someone@pos.shop.example/customer?claim=" + token, "https://pos.shop.example/receipts?claim=" + token,
                "https://pos.shop.example/customer?claim=" + token + "&claim=" + token, "ftp://shop.example/customer?claim=" + token}) {
            // The refused input is the failure message, so a failing case names itself.
            assertEquals(refused, "", ReceiptClaim.parse(refused));
        }
    }

    @Test
    public void aReplyWithoutAListOrObjectReadsAsAnEmptyOne() {
        // None of the keys exist in this object, so each helper must return an empty container
        // rather than null or an exception.
        JsonObject order = JsonParser.parseString("{\"order_number\":\"OO-1\"}").getAsJsonObject();
        assertEquals(0, CustomerMarketPanel.array(order, "items").size());
        assertEquals(0, CustomerMarketActivity.arrayOf(order, "categories").size());
        assertEquals(0, CustomerMarketPanel.object(order, "store").size());
        assertEquals(0, CustomerMarketActivity.objectOf(order, "details").size());
    }

    @Test
    public void basketLinesRoundBeforeAndAfterTaxAndQuantitiesKeepThreeDecimals() {
        // The line is rounded to cents before and after tax. For example, 2.499 × 3 = 7.497
        // becomes 7.50, and 7.50 × 1.17 = 8.775 becomes 8.78; taxing 7.497 directly would give
        // 8.77. Next, 3.20 × 333 × 1.17 = 1246.752 becomes 1246.75, and 0.005 rounds up to 0.01.
        assertEquals(new BigDecimal("8.78"), ShoppingMath.line(new BigDecimal("2.499"), new BigDecimal("3"), new BigDecimal("17")));
        assertEquals(new BigDecimal("1246.75"), ShoppingMath.line(new BigDecimal("3.20"), new BigDecimal("333"), new BigDecimal("17.00")));
        assertEquals(new BigDecimal("0.01"), ShoppingMath.line(new BigDecimal("0.005"), BigDecimal.ONE, BigDecimal.ZERO));
        // The scale given is kept after trimming, and zero is allowed. 1.0005 is refused for its
        // fourth nonzero decimal, and so are negatives and text.
        assertEquals("1.5000", ShoppingMath.quantity(" 1.5000 ").toPlainString());
        assertEquals(0, ShoppingMath.quantity("0").signum());
        for (String bad : new String[] {"1.0005", "-1", "two"}) assertThrows(bad, IllegalArgumentException.class, () -> ShoppingMath.quantity(bad));
    }

    @Test
    public void monthsStepAcrossTheYearAndTheServerComparesTheMonthAsked() {
        // The sign-in stores a customer session, and the saved bundle then restores the history
        // route at the year's last month.
        Ui.signIn(Ui.CUSTOMER, Ui.CUSTOMER_PASSWORD);
        Bundle saved = new Bundle();
        saved.putString("route", "history");
        saved.putString("month", "2026-12");
        Activity history = Robolectric.buildActivity(CustomerActivity.class).setup(saved).get();
        CustomerSideTest.until(history, "Selected month");
        // Each step shows the month asked for, and the month before it as the server compared it.
        for (String[] step : new String[][] {{"›", "January 2027", "December 2026"}, {"‹", "December 2026", "November 2026"}}) {
            Ui.click(history, step[0]);
            String texts = CustomerSideTest.until(history, "Updated ");
            // After each arrow, the shown month must be followed by the next arrow, and the
            // compared month by an amount.
            assertTrue(texts, texts.contains("\n" + step[1] + "\n›\n") && texts.contains("Selected month\n") && texts.contains("\n" + step[2] + "\nRs "));
        }
    }

    @Test
    public void aReplyForAScreenTheCustomerHasLeftIsDropped() throws Exception {
        // Opens history, then sleeps so its request is already answered before the server is
        // blocked.
        Activity home = CustomerSideTest.home();
        Ui.find(Ui.root(home), "See all").performClick();
        Thread.sleep(1000);
        // The history reply now waits on the main thread; the stand-in holds back the next one.
        Object server = System.getProperties().get("pos.server");
        Object state = Host.field(server, "store");
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // While this thread holds the monitor of the server's "store" object, any server work
        // synchronized on that object waits.
        new Thread(() -> {
            synchronized (state) {
                held.countDown();
                try { release.await(); } catch (InterruptedException ignored) { }
            }
        }).start();
        // Taps only after the lock is held, so the save screen's request is certain to be held
        // back.
        held.await();
        try {
            CustomerSideTest.tap(home, "Save receipt");
            String texts = Ui.texts(home);
            // The old history reply must not replace the save screen; the screen stays on the
            // loading state.
            assertFalse(texts, texts.contains("Purchase history") || texts.contains("Scan receipt QR"));
            assertTrue(texts, texts.contains("Loading…") && texts.contains("My shops"));
        } finally {
            // Released in finally so the blocked server work ends even if an assertion fails.
            release.countDown();
        }
        // Once released, the held reply arrives and the save screen finishes loading.
        CustomerSideTest.until(home, "Scan receipt QR");
    }
}
