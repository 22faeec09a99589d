/*
 * Extracts a receipt claim token from scanned or typed text. The text may be a bare token, or an
 * http or https link to the /customer path on a fixed set of allowed hosts whose query holds
 * exactly one claim parameter. Every rejection or parse error returns an empty string, never null
 * or an exception.
 */
package com.midevex.pos;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class ReceiptClaim {
    static String parse(String value) {
        String token = value == null ? "" : value.trim();
        // A bare token of 16 to 256 letters, digits, underscores or hyphens is returned without
        // any URI parsing.
        if (token.matches("[A-Za-z0-9_-]{16,256}")) {
            return token;
        }
        try {
            URI uri = new URI(token);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
                return "";
            }
            // Any user-info part rejects the link even on an allowed host; host names compare
            // ignoring case.
            if (uri.getUserInfo() != null || (!"pos.shop.example".equalsIgnoreCase(host)
                    && !"shop.example".equalsIgnoreCase(host)
                    && !"127.0.0.1".equals(host)
                    && !"localhost".equalsIgnoreCase(host))) {
                return "";
            }
            if (!"/customer".equals(uri.getPath()) && !"/customer/".equals(uri.getPath())) {
                return "";
            }
            String raw = uri.getRawQuery();
            if (raw == null) {
                return "";
            }
            String parsed = null;
            for (String part : raw.split("&")) {
                // The limit of 2 keeps any '=' inside the value; parts with no '=' or another name
                // are skipped.
                String[] pair = part.split("=", 2);
                if (pair.length != 2 || !"claim".equals(pair[0])) {
                    continue;
                }
                // A repeated claim parameter makes the link ambiguous.
                if (parsed != null) {
                    return "";
                }
                // The value is decoded before the final pattern check, so encoded characters
                // outside the allowed set still fail.
                parsed = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
            }
            return parsed != null && parsed.matches("[A-Za-z0-9_-]{16,256}") ? parsed : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
