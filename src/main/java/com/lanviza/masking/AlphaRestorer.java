package com.lanviza.masking;

import android.view.View;

/**
 * AlphaRestorer stores the current alpha value of a view
 * and restores it when calling restore() method.
 */
public class AlphaRestorer implements Restorer {
	private View view;
	private float alpha;

	public AlphaRestorer(View view) {
		this.view = view;
		// Alpha is read at construction, so the restorer must be created before the view is
		// changed.
		this.alpha = view.getAlpha();
	}

	@Override
	public void restore() {
		view.setAlpha(alpha);
	}
}
