package com.lanviza;

import java.io.Serializable;

/**
 * How feedback is collected, set by the app with SessionManager.setFeedbackOptions. With a
 * browser url, feedback opens that page with the session details instead of the feedback form.
 */
public class FeedbackOptions implements Serializable {

    private final String browserUrl;

    /**
     * Made only through Builder and immutable once built.
     */
    private FeedbackOptions(String browserUrl) {
        this.browserUrl = browserUrl;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    public static class Builder {
        private String browserUrl;

        public Builder setBrowserUrl(String browserUrl) {
            this.browserUrl = browserUrl;
            return this;
        }

        /**
         * A builder with no url set gives a null getBrowserUrl, and then the feedback form is
         * used.
         */
        public FeedbackOptions build() {
            return new FeedbackOptions(browserUrl);
        }
    }
}
