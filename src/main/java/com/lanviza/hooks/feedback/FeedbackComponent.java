package com.lanviza.hooks.feedback;

import com.lanviza.core.SessionContext;
import com.lanviza.hooks.Component;
import com.lanviza.utils.BundleStore;
import com.lanviza.utils.ResponseKeys;

/**
 * Drops the session data kept for feedback (BundleStore) when its session stops, so a stopped
 * session's screenshots do not stay in memory.
 */
public class FeedbackComponent extends Component {

    private final SessionContext sessionContext;

    public FeedbackComponent(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    @Override
    public void onSessionStopped() {
        // Only entries whose session id equals this session's token are removed; those of other
        // sessions stay.
        BundleStore.getInstance().removeWhere(ResponseKeys.SESSION_ID, sessionContext.getSession().getToken());
    }
}
