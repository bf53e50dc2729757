package com.lanviza.masking;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * TextColorRestorer stores the current text color of a TextView
 * and restores it when calling restore() method.
 */
public class TextColorRestorer implements Restorer {
	private TextView view;
	private ColorStateList colors;

	public TextColorRestorer(TextView view) {
		this.view = view;
		// The whole color state list is saved, so restore brings back colors for every state, not
		// just the current one.
		this.colors = view.getTextColors();
	}

	@Override
	public void restore() {
		view.setTextColor(colors);
	}
}
