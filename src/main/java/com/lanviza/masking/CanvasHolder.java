package com.lanviza.masking;

import android.graphics.Canvas;

/**
 * Callers lock before getCanvas and unlock when done.
 */
public interface CanvasHolder {
	void lockCanvas();
	void unlockCanvas();
	Canvas getCanvas();
}
