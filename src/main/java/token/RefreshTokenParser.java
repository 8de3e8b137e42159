package token;

import java.util.Vector;

/**
 * Splits the refresh token that the broker hands out into its parts: the key that names it and the
 * token itself, written as {@code <key>:<token>}. A string of another shape gives another number of
 * parts, which its caller refuses.
 */
public final class RefreshTokenParser {

    private RefreshTokenParser() {
    }

    public static Vector<String> parse(String refreshToken) {
        Vector<String> parts = new Vector<String>();
        if (refreshToken == null) {
            return parts;
        }
        for (String part : refreshToken.split(":", -1)) {
            if (part.isEmpty()) {
                parts.clear();
                break;
            }
            parts.add(part);
        }
        return parts;
    }
}
