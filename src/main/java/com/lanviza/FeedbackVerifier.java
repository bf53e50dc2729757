package com.lanviza;

/**
 * Handed in by the app (SessionManager.setFeedbackVerifier) to check what the user typed in the
 * feedback form before it is sent. Null means the feedback is accepted; any other value is shown
 * to the user and nothing is sent.
 */
public interface FeedbackVerifier {
    /**
     * Called on the main thread with trimmed input, only after the text is non-empty and any email
     * check passed.
     */
    String verifyFeedback(String email, String text);
}
