/*
 * Receives an array of views in a single onViews call.
 */
package com.lanviza.masking;

import android.view.View;

public interface ViewsCallback {
	void onViews(View[] views);
}
