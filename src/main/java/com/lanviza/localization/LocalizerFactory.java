package com.lanviza.localization;

import android.content.Context;

/**
 * The way to get a Localizer from outside this package, whose constructor is package-private.
 */
public class LocalizerFactory {

    public static Localizer forContext(Context context) {
        return new Localizer(context);
    }
}
