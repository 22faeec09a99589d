package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/** JSON reading and writing helpers. Reading is lenient the way the app sends data: numbers may be strings. */
final class Json {
    private Json() { }

    /** A string field; missing or JSON null reads as "". Any primitive is accepted. */
    static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        if (v == null || v.isJsonNull()) return "";
        if (!v.isJsonPrimitive()) throw new ApiError(400, key + " must be a text value");
        return v.getAsString();
    }

    /** A decimal field given as a JSON number or a numeric string; null when missing or blank. */
    static BigDecimal dec(JsonObject o, String key) {
        String text = str(o, key).trim();
        if (text.isEmpty()) return null;
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " must be a number");
        }
    }

    static BigDecimal dec(JsonObject o, String key, BigDecimal fallback) {
        BigDecimal v = dec(o, key);
        return v == null ? fallback : v;
    }

    /** A required decimal field. */
    static BigDecimal needDec(JsonObject o, String key) {
        BigDecimal v = dec(o, key);
        if (v == null) throw new ApiError(400, key + " is required");
        return v;
    }

    /** true or "true" (any case) is true; false, "false", missing or null give the fallback or false. */
    static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement v = o == null ? null : o.get(key);
        if (v == null || v.isJsonNull()) return fallback;
        if (!v.isJsonPrimitive()) throw new ApiError(400, key + " must be true or false");
        String text = v.getAsString().trim();
        if (text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase("false")) return false;
        throw new ApiError(400, key + " must be true or false");
    }

    /** An array field; missing or null reads as an empty array. */
    static JsonArray arr(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        if (v == null || v.isJsonNull()) return new JsonArray();
        if (!v.isJsonArray()) throw new ApiError(400, key + " must be a list");
        return v.getAsJsonArray();
    }

    /** An object field or element; missing or null reads as an empty object. */
    static JsonObject obj(JsonElement v, String what) {
        if (v == null || v.isJsonNull()) return new JsonObject();
        if (!v.isJsonObject()) throw new ApiError(400, what + " must be an object");
        return v.getAsJsonObject();
    }

    /** Builds an object from key, value pairs; null values are left out. */
    static JsonObject of(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        if (value == null) return;
        o.add(key, element(value));
    }

    static JsonElement element(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement e) return e;
        if (value instanceof String s) return new JsonPrimitive(s);
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof BigDecimal d) return new JsonPrimitive(d.toPlainString());
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof Iterable<?> list) {
            JsonArray a = new JsonArray();
            for (Object item : list) a.add(element(item));
            return a;
        }
        throw new IllegalArgumentException("Cannot write " + value.getClass());
    }

    /** Money as a 2-decimal string, half-up: "120.00". */
    static String money(BigDecimal value) {
        return cents(value).toPlainString();
    }

    static BigDecimal cents(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP);
    }

    /** Quantities as the app shows them: whole grams, 3 decimals for every other unit. */
    static String qty(BigDecimal value, String unit) {
        int scale = "g".equalsIgnoreCase(unit) ? 0 : 3;
        return (value == null ? BigDecimal.ZERO : value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** Tax rate as a 2-decimal string: "17.00". */
    static String rate(BigDecimal value) {
        return money(value);
    }

    /** ISO-8601 UTC to the second, e.g. 2026-12-16T11:20:05Z (sorts lexicographically). */
    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
