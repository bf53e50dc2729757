package com.lanviza.masking;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Removes a view the masker added to the hierarchy for a capture.
 */
public class ViewRestorer implements Restorer {
    private final View view;

    public ViewRestorer(View view) {
        this.view = view;
    }

    @Override
    public void restore() {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
