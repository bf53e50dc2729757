package com.lanviza.masking;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * SurfaceMaskView is a view that is placed on top of a SurfaceView to
 * draw masks through a MaskDrawer.
 */
public class SurfaceMaskView extends View {
	/**
	 * Without a mask, the view draws nothing of its own.
	 */
	private MaskDrawer mask;

	public SurfaceMaskView(Context context) {
		super(context);
	}

	public void setMask(MaskDrawer mask) {
		this.mask = mask;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mask != null) {
			mask.draw(canvas);
		}
	}
}
