/*
 * Undoes one temporary view change; ScreenMasker calls restore after drawing.
 */
package com.lanviza.masking;

public interface Restorer {
	void restore();
}
