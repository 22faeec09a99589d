/*
 * Turns ASCII scale output into weights in kilograms. The FRAME pattern accepts an optional
 * ST/US/S/U marker, an optional GS/NT/WT tag, a signed number with up to seven integer and six
 * fraction digits, and an optional unit. parse checks one record, converts grams to kilograms and
 * rejects unstable or out-of-range values. Stream and LiveStream build frames from raw bytes in a
 * buffer capped at 160 characters: byte 2 starts a frame, bytes 10, 13 or 3 end one, and any other
 * control or non-ASCII byte spoils it. Stream returns only stable readings, while LiveStream
 * reports every completed frame and works out stability itself.
 */
package com.midevex.pos;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses bounded ASCII scale records such as:
 * ST,GS,+01.250kg  (also ST,NT/WT or ST+1.250kg)
 * US,GS,+01.260kg
 */
public final class ScaleProtocol {
    /**
     * Group 1 is the marker, group 2 is the number (it may hold a space after the sign or a comma
     * as the decimal point), and group 3 is the unit; matching ignores case.
     */
    private static final Pattern FRAME = Pattern.compile(
            "^(?:(ST|US|S|U)[, :]*)?(?:(?:GS|NT|WT)[, :]+)?([+-]?\\s*\\d{1,7}(?:[.,]\\d{1,6})?)\\s*(kg|kgs|g|gm|grams?)?$",
            Pattern.CASE_INSENSITIVE);

    public static final class Reading {
        public final BigDecimal kilograms;
        /**
         * True only when the frame carried an ST or S marker.
         */
        public final boolean markedStable;
        Reading(BigDecimal kilograms, boolean markedStable) {
            this.kilograms = kilograms; this.markedStable = markedStable;
        }
    }

    public static final class LiveReading {
        /**
         * null for an empty or unreadable frame, which is still reported so the display can clear.
         */
        public final BigDecimal kilograms;
        public final boolean stable;
        LiveReading(BigDecimal kilograms, boolean stable) {
            this.kilograms = kilograms; this.stable = stable;
        }
    }

    /** Incremental bounded parser. Partial Bluetooth/USB packets are never finalized as readings. */
    public static final class Stream {
        private final StringBuilder frame = new StringBuilder();
        private final String unit;
        private final boolean markerRequired;
        /**
         * Set when the current frame is spoiled; its text is ignored until the next start or end
         * byte.
         */
        private boolean overflow;
        private BigDecimal previous;
        /**
         * Counts identical readings in a row; any bad frame or restart resets it.
         */
        private int repeats;

        public Stream(String unit, boolean markerRequired) {
            this.unit = unit; this.markerRequired = markerRequired;
        }

        public Reading feed(byte[] bytes, int count) {
            Reading found = null;
            for (int i = 0; i < count; i++) {
                // The byte is masked so it reads as an unsigned value from 0 to 255.
                int value = bytes[i] & 0xFF;
                if (value == 2) {
                    // A start byte in the middle of a frame drops the partial text and also breaks
                    // the repeat run.
                    if (frame.length() > 0 || overflow) { previous = null; repeats = 0; }
                    frame.setLength(0); overflow = false; found = null;
                } else if (value == 10 || value == 13 || value == 3) {
                    // Extra terminators, such as the LF after a CR, are skipped so they do not
                    // clear found.
                    if (frame.length() == 0 && !overflow) continue;
                    Reading parsed = overflow ? null : parse(frame.toString(), unit);
                    frame.setLength(0); overflow = false;
                    if (parsed == null) { previous = null; repeats = 0; found = null; continue; }
                    // compareTo treats 1.25 and 1.250 as equal. For example, "1.250kg" arriving
                    // three times with the marker not required gives repeats of 1, 2 and 3, and
                    // only the third is returned.
                    repeats = previous != null && previous.compareTo(parsed.kilograms) == 0 ? repeats + 1 : 1;
                    previous = parsed.kilograms;
                    // Without a stability marker, three identical readings in a row count as stable.
                    found = parsed.markedStable || !markerRequired && repeats >= 3 ? parsed : null;
                } else if (value < 32 || value > 126) { overflow = true; found = null; }
                else if (frame.length() < 160) frame.append((char) value);
                else { overflow = true; }
            }
            // found holds only the last complete frame. If bytes after it are still pending, the
            // chunk returns null even when that frame was stable.
            return frame.length() == 0 && !overflow ? found : null;
        }
    }

    /** Live display stream: reports every complete frame, whether stable or not. */
    public static final class LiveStream {
        private final StringBuilder frame = new StringBuilder();
        private final String unit;
        private final boolean markerRequired;
        private boolean overflow;
        private BigDecimal previous;
        private int repeats;

        public LiveStream(String unit, boolean markerRequired) {
            this.unit = unit; this.markerRequired = markerRequired;
        }

        public LiveReading feed(byte[] bytes, int count) {
            LiveReading found = null;
            for (int i = 0; i < count; i++) {
                int value = bytes[i] & 0xFF;
                if (value == 2) {
                    if (frame.length() > 0 || overflow) { previous = null; repeats = 0; }
                    // A lone start byte still reports a reading with no weight.
                    frame.setLength(0); overflow = false; found = new LiveReading(null, false);
                } else if (value == 10 || value == 13 || value == 3) {
                    if (frame.length() == 0 && !overflow) continue;
                    String raw = frame.toString(); frame.setLength(0); BigDecimal weight = null; boolean stable = false;
                    Matcher matcher = FRAME.matcher(raw.trim());
                    if (!overflow && matcher.matches()) {
                        try {
                            String frameUnit = matcher.group(3) == null
                                    ? unit : matcher.group(3).toLowerCase(Locale.ROOT);
                            // When the frame has no unit, the fallback unit must also be a kg or
                            // gram form; otherwise the weight stays null, but the frame is still
                            // reported.
                            if (frameUnit.matches("kg|kgs|g|gm|grams?")) {
                                weight = new BigDecimal(matcher.group(2).replace(" ", "").replace(',', '.'));
                                // Grams become kilograms by moving the decimal point three places:
                                // 1250 g becomes 1.250 kg.
                                if (frameUnit.startsWith("g")) weight = weight.movePointLeft(3);
                                if (weight.signum() < 0 || weight.compareTo(new BigDecimal("100000")) > 0) weight = null;
                            }
                            boolean moving = "US".equalsIgnoreCase(matcher.group(1))
                                    || "U".equalsIgnoreCase(matcher.group(1));
                            if (weight != null && !moving) {
                                repeats = previous != null && previous.compareTo(weight) == 0 ? repeats + 1 : 1;
                                previous = weight;
                                // A frame is stable only with a positive weight plus either an
                                // ST/S marker or, when no marker is required, a third identical
                                // reading in a row.
                                stable = weight.signum() > 0 && ("ST".equalsIgnoreCase(matcher.group(1))
                                        || "S".equalsIgnoreCase(matcher.group(1))
                                        || !markerRequired && repeats >= 3);
                            } else { previous = null; repeats = 0; }
                        } catch (NumberFormatException invalid) { weight = null; }
                    }
                    if (weight == null) { previous = null; repeats = 0; }
                    // Every completed frame is reported, even one that could not be read.
                    overflow = false; found = new LiveReading(weight, stable);
                } else if (value < 32 || value > 126) overflow = true;
                else if (frame.length() < 160) frame.append((char) value); else overflow = true;
            }
            // If a partial frame is pending, the last weight is shown but never as stable; a read
            // that completes no frame reports nothing.
            return found != null && (frame.length() > 0 || overflow)
                    ? new LiveReading(found.kilograms, false) : found;
        }
    }

    /** Returns a parsed reading or null. Rejects oversized input instead of allocating more. */
    public static Reading parse(String raw, String fallbackUnit) {
        // The 160-character limit matches the stream buffers' cap.
        if (raw == null || raw.length() > 160) return null;
        Matcher matcher = FRAME.matcher(raw.trim());
        if (!matcher.matches()) return null;
        String marker = matcher.group(1);
        // US/U marks an unstable reading, which is never accepted.
        if ("US".equalsIgnoreCase(marker) || "U".equalsIgnoreCase(marker)) return null;
        String unit = matcher.group(3) == null ? fallbackUnit : matcher.group(3).toLowerCase(Locale.ROOT);
        // A fallback unit outside these six, such as "lb", rejects the frame.
        if (!"kg".equals(unit) && !"kgs".equals(unit) && !"g".equals(unit) && !"gm".equals(unit)
                && !"gram".equals(unit) && !"grams".equals(unit)) return null;
        try {
            BigDecimal weight = new BigDecimal(matcher.group(2).replace(" ", "").replace(',', '.'));
            if (unit.startsWith("g")) weight = weight.movePointLeft(3);
            // Unlike LiveStream, a zero weight is rejected here; weights above 100000 kg are
            // rejected too.
            if (weight.signum() <= 0 || weight.compareTo(new BigDecimal("100000")) > 0) return null;
            return new Reading(weight, "ST".equalsIgnoreCase(marker) || "S".equalsIgnoreCase(marker));
        } catch (NumberFormatException e) { return null; }
    }

    /** True when both weights in kilograms agree within half a gram. */
    public static boolean matchesTarget(BigDecimal actualKg, BigDecimal targetKg) {
        // For example, 1.2504 against 1.250 differs by 0.0004 and matches, while 1.251 differs by
        // 0.001 and does not; a null on either side never matches.
        return actualKg != null && targetKg != null
                && actualKg.subtract(targetKg).abs().compareTo(new BigDecimal("0.0005")) <= 0;
    }
}
