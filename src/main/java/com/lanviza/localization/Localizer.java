package com.lanviza.localization;

import android.content.Context;

/**
 * Translates the library's English texts through the app's own string resources: a text is
 * looked up as "lanviza_" followed by its words in lower case joined by "_" (for "Would you
 * like to provide feedback?", lanviza_would_you_like_to_provide_feedback), so the app's
 * localized resources apply. A text the app does not translate stays in English.
 */
public class Localizer {

    private final Context context;

    Localizer(Context context) {
        this.context = context;
    }

    public String translate(String text) {
        if (context == null || text == null) {
            return text;
        }
        // Every run of characters other than a-z and 0-9 becomes one "_", then the ends are
        // trimmed. "Rate us!" becomes "rate_us_", then lanviza_rate_us.
        String name = "lanviza_" + text.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when the app has no such string.
        return id != 0 ? context.getString(id) : text;
    }
}
