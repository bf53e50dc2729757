package com.lanviza.masking;

import android.graphics.Canvas;

/**
 * Holds the bitmap of one capture: getCanvas draws on it, deliver hands the result on and discard
 * drops the capture.
 */
public interface CanvasHolder {
	void deliver();
	void discard();
	Canvas getCanvas();
}
