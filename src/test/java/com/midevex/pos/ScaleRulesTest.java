package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/** The rules the scale screen rests on: frames and units, stability, target matching, amount mode. */
public class ScaleRulesTest {
    private static Product item(String unit, String price, String tax) {
        return new Gson().fromJson("{\"id\":\"p\",\"item_type\":\"" + (unit.equals("pcs") ? "simple" : "weighted")
                + "\",\"unit\":\"" + unit + "\",\"sale_price\":\"" + price + "\",\"tax_rate\":\"" + tax + "\"}", Product.class);
    }

    private static ScaleProtocol.LiveReading feed(ScaleProtocol.LiveStream stream, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return stream.feed(bytes, bytes.length);
    }

    private static void weighs(String kg, boolean stable, ScaleProtocol.LiveReading reading) {
        assertEquals(0, new BigDecimal(kg).compareTo(reading.kilograms));
        assertEquals(stable, reading.stable);
    }

    @Test
    public void framesGiveKilogramsWithTheirUnitAndMarker() {
        ScaleProtocol.LiveStream kg = new ScaleProtocol.LiveStream("kg", false);
        weighs("1.250", true, feed(kg, "ST,GS,+01.250kg\r\n"));
        weighs("1.260", false, feed(kg, "US,GS,+01.260kg\r\n"));
        weighs("1.250", true, feed(kg, "ST,NT,1250 g\r\n"));
        weighs("1.250", true, feed(kg, "ST+1.250kg\r\n"));
        weighs("1.5", true, feed(kg, "\u0002ST,GS,+1,5kg\u0003"));
        weighs("0.750", true, feed(new ScaleProtocol.LiveStream("g", false), "S 0750\r\n"));
        for (String bad : new String[] {"ST,GS,-00.100kg\r\n", "ST,GS,+01.2\u000150kg\r\n", "ERR OVERLOAD\r\n"}) {
            assertNull(bad, feed(kg, bad).kilograms);
        }
        // A frame split across reads counts once whole, and its first part reports nothing; a
        // pending partial frame is never stable.
        assertNull(feed(kg, "ST,GS,+01.2"));
        weighs("1.250", true, feed(kg, "50kg\r\n"));
        weighs("1.250", false, feed(kg, "ST,GS,+01.250kg\r\nST,G"));
    }

    @Test
    public void withoutAMarkerThreeEqualFramesAreStableUnlessTheMarkerIsRequired() {
        ScaleProtocol.LiveStream repeats = new ScaleProtocol.LiveStream("kg", false);
        ScaleProtocol.LiveStream marker = new ScaleProtocol.LiveStream("kg", true);
        boolean[] expected = {false, false, true};
        for (boolean stable : expected) {
            weighs("1.250", stable, feed(repeats, "+01.250kg\r\n"));
            weighs("1.250", false, feed(marker, "+01.250kg\r\n"));
        }
        weighs("1.260", false, feed(repeats, "+01.260kg\r\n"));
        weighs("0", false, feed(repeats, "ST,GS,+00.000kg\r\n"));
    }

    @Test
    public void aReadingConfirmsOnlyFreshStableAndOnTheTarget() {
        LiveScaleState rice = new LiveScaleState(item("kg", "380.00", "0"), new BigDecimal("500"));
        assertEquals(new BigDecimal("1.316"), rice.targetKg());
        rice.accept(new ScaleProtocol.LiveReading(new BigDecimal("1.3164"), true), 1000);
        assertTrue(rice.canConfirm(1000));
        assertFalse(rice.canConfirm(2501));
        assertFalse(rice.canConfirm(999));
        rice.accept(new ScaleProtocol.LiveReading(null, false), 1000); // no weight: the last one stays, unstable
        assertFalse(rice.canConfirm(1000));
        for (String off : new String[] {"1.3165", "1.3166"}) {
            rice.accept(new ScaleProtocol.LiveReading(new BigDecimal(off), true), 1000);
            assertFalse(off, rice.canConfirm(1000));
        }

        LiveScaleState almonds = new LiveScaleState(item("g", "3.20", "17.00"), null);
        almonds.accept(new ScaleProtocol.LiveReading(new BigDecimal("0.2504"), true), 1000);
        assertEquals(new BigDecimal("250"), almonds.quantity());
        assertEquals(new BigDecimal("936.00"), almonds.liveAmount());
        assertTrue(almonds.canConfirm(1000));
        almonds.accept(new ScaleProtocol.LiveReading(new BigDecimal("0.0004"), true), 1000);
        assertFalse(almonds.canConfirm(1000));
    }

    @Test
    public void anAmountBuysTheNextWholeStepAndKeepsItsTaxSplit() {
        WeightedPricing.Calculation rice = WeightedPricing.forRequestedAmount(item("kg", "380.00", "0"), new BigDecimal("500"));
        assertEquals(new BigDecimal("1.316"), rice.getQuantity());
        assertEquals(new BigDecimal("500.08"), rice.getNominalTotal());
        assertEquals(new BigDecimal("0.08"), rice.getAdjustment());
        WeightedPricing.Calculation almonds = WeightedPricing.forRequestedAmount(item("g", "3.20", "17.00"), new BigDecimal("100"));
        assertEquals(new BigDecimal("27"), almonds.getQuantity());
        assertEquals(new BigDecimal("85.47"), almonds.getBase());
        assertEquals(new BigDecimal("14.53"), almonds.getTax());
        assertEquals(new BigDecimal("1.09"), almonds.getAdjustment());
        assertThrows(IllegalArgumentException.class, () -> WeightedPricing.forRequestedAmount(item("kg", "160.00", "0"), BigDecimal.ZERO));
        assertThrows(IllegalArgumentException.class, () -> WeightedPricing.forRequestedAmount(item("kg", "0", "0"), BigDecimal.TEN));
        assertThrows(IllegalArgumentException.class, () -> WeightedPricing.forRequestedAmount(item("pcs", "160.00", "0"), BigDecimal.TEN));
    }
}
