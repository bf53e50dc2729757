/*
 * Counts off one WebView's visual-state answer. A matching id that brings pendingCount to zero
 * makes the masker draw with the capturer's drawer. The WebView's full snapshot is refreshed on
 * every answer and again after that draw.
 */
package com.lanviza.masking;

import android.webkit.WebView;

class VisualStateListener extends WebView.VisualStateCallback {
    final WebView view;
    final long requestId;
    final VisualStateRequester requester;

    VisualStateListener(VisualStateRequester requester, WebView view, long requestId) {
        this.requester = requester;
        this.view = view;
        this.requestId = requestId;
    }

    @Override
    public void onComplete(long id) {
        requester.capturer.updateState(view);
        if (requestId == id && requester.capturer.pendingCount.decrementAndGet() == 0) {
            requester.masker.draw(requester.capturer.getDrawer());
            requester.capturer.updateState(view);
        }
    }
}
