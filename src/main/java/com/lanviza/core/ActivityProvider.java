package com.lanviza.core;

import android.app.Activity;

/**
 * Knows the activity the user sees now.
 */
public interface ActivityProvider {
    /**
     * The last resumed activity that has not been destroyed since, or null.
     */
    Activity getCurrentActivity();
}
