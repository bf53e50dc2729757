/*
 * Asks the user for feedback when the device is shaken, and can also open feedback directly on
 * request. A ShakeDetector on the accelerometer calls onShake, which passes a chain of guards and
 * counts the prompt against the session's limit. It then captures session data and a screenshot
 * through requestSessionData, stores them in BundleStore and shows a Yes/No dialog; Yes leads to
 * openFeedback, which starts ProvideFeedbackActivity or a browser URL. inProgress lets one
 * capture-and-show flow run at a time, a non-null dialog blocks new prompts, and a non-null
 * bundleId lets the next prompt reuse stored data instead of capturing again.
 */
package com.lanviza.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogTags;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.masking.CaptureCallback;
import com.lanviza.masking.ScreenshotRequest;
import com.lanviza.masking.ScreenshotResult;
import com.lanviza.core.ActivityProvider;
import com.lanviza.core.SessionContext;
import com.lanviza.network.transport.Transport;
import com.lanviza.localization.Localizer;
import com.lanviza.localization.LocalizerFactory;
import com.lanviza.utils.BundleStore;
import com.lanviza.utils.DeviceInfo;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.ResponseKeys;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays feedback screen when a shake event occurs on the device.
 */
public class FeedbackManager {

    private final SensorManager sensorManager;
    /**
     * Prompt currently held; while non-null, onShake and showFeedbackDialog refuse to start
     * another. Only the button and cancel listeners, refreshDialog and a failed show set it back
     * to null.
     */
    private AlertDialog dialog;
    private ShakeDetector shakeDetector;
    /**
     * Prompts counted so far, compared with the session's maximum in onShake; cancelFeedback gives
     * one back.
     */
    private int shakeCount;
    private SessionContext sessionState;
    private FeedbackOptions options;
    private FeedbackVerifier verifier;
    private ActivityProvider activityProvider;
    /**
     * Mirrors the last startListening or stopListening call; it is not read back from the sensor
     * manager.
     */
    private boolean listening;

    /**
     * Key of the session data stored in BundleStore for the current prompt; null means the next
     * prompt must capture fresh data. Package-private so ShakeDialogCallback can set it.
     */
    Integer bundleId;
    /**
     * Session time in seconds from the same captured data, passed with bundleId to openFeedback.
     */
    float elapsedTime;
    /**
     * Set while a capture-and-show flow runs, so shakes during an asynchronous capture do not
     * start a second one.
     */
    AtomicBoolean inProgress;
    private Localizer localizer;

    /**
     * Relays detector shakes into onShake; triggerShake calls it too, so a manual trigger logs the
     * same line and passes the same guards.
     */
    private ShakeDetector.OnShakeListener shakeListener = new ShakeDetector.OnShakeListener() {
        @Override
        public void onShake() {
            Log.i(LogTags.Constants, "Shake detected.");
            FeedbackManager.this.onShake();
        }
    };

    public FeedbackManager(ActivityProvider activityProvider, SessionContext sessionConfig, Context context, SensorManager sensorManager) {
        this.shakeCount = 0;
        this.inProgress = new AtomicBoolean(false);
        this.activityProvider = activityProvider;
        this.sensorManager = sensorManager;

        // if the ProvideFeedbackActivity cannot be located in AndroidManifest, ignore
        if (!DeviceInfo.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
            Log.w(LogTags.Constants, "ProvideFeedbackActivity is not listed in your Manifest," +
                    " Feedback will not be available." +
                    " Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            // Returning here leaves sessionState, localizer and shakeDetector null; the
            // sessionState null check in onShake and showFeedbackDialog then keeps feedback inert.
            return;
        }

        shakeDetector = new ShakeDetector();
        shakeDetector.setOnShakeListener(shakeListener);

        this.sessionState = sessionConfig;
        this.localizer = LocalizerFactory.forContext(context);

        listening = false;
    }

    /**
     * Called when a shake event is detected, and again by {@link #refreshDialog()}.
     */
    private void onShake() {
        // feedback is not available without ProvideFeedbackActivity in the manifest
        if (sessionState == null) return;
        // feedback screen already in front
        if (activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) return;
        // dialog already visible
        if (dialog != null && dialog.isShowing()) return;
        // Only one flow may own the flag; from here on every early return has to clear it, or no
        // prompt could show again.
        if (!inProgress.compareAndSet(false, true)) {
            return;
        }

        // Example: with a maximum of 3 and three prompts already counted, the next shake returns
        // here without capturing anything.
        final int maxShakeCount = sessionState.getSettings().getMaxFeedbackPrompts();
        if (shakeCount >= maxShakeCount) {
            inProgress.set(false);
            return;
        }

        final Activity activity = activityProvider.getCurrentActivity();
        if (activity == null) {
            Log.w(LogTags.Constants, "onShake failed, can't find Activity");
            inProgress.set(false);
            return;
        }

        // one dialog at a time...
        if (dialog != null) {
            // Unlike the isShowing check above, this also blocks a dialog that is no longer on
            // screen, as long as its reference has not been cleared.
            inProgress.set(false);
            return;
        }

        // if still in feedback activity, don't
        if (ProvideFeedbackActivity.resumed) {
            inProgress.set(false);
            return;
        }

        // Counted before the data arrives, so a prompt that later fails to show still uses up one
        // allowed prompt.
        shakeCount++;

        final FeedbackDataCallback cb = new FeedbackDataCallback() {
            @Override
            public void onData(HashMap<String, Object> params) {
                try {
                    // The prompt only appears while the flag set by the requesting flow is still
                    // held.
                    if (!inProgress.get()) {
                        return;
                    }
                    // Null params mean the data stored under the current bundleId is reused, so
                    // bundleId and elapsedTime keep their earlier values. Fresh params carry
                    // SESSION_TIME as a boxed Float, for example 90.5 for a shake 90.5 seconds
                    // into the session.
                    if (params != null) {
                        elapsedTime = (Float) params.get(ResponseKeys.SESSION_TIME);
                        bundleId = BundleStore.getInstance().put(params);
                    }
                    Log.d(LogTags.Constants, ResponseKeys.SHOWING_FEEDBACK_PROMPT + ", bundleId: " + bundleId);

                    // do the dialog
                    AlertDialog.Builder builder = DialogUtils.newAlertBuilder(activity);
                    builder.setTitle(localizer.translate("Feedback"));
                    builder.setMessage(localizer.translate("Would you like to provide feedback?"));
                    builder.setCancelable(false);
                    builder.setIcon(17301659);
                    builder.setOnCancelListener(cancelListener);
                    // The click listener copies bundleId and elapsedTime now, so later changes to
                    // the fields do not alter what Yes opens.
                    builder.setPositiveButton(localizer.translate("Yes"), new ProvideFeedbackClickListener(bundleId, elapsedTime));
                    builder.setNegativeButton(localizer.translate("No"), dismissListener);
                    dialog = builder.create();
                    dialog.show();
                } catch (Throwable e) {
                    // do not crash app if failed; a dialog that did not show does not block the next
                    Log.e(LogTags.Constants, "Failed showing the feedback prompt", e);
                    dialog = null;
                } finally {
                    // Runs after success and failure alike, so the flag is released once the
                    // dialog is created or has failed.
                    inProgress.set(false);
                }
            }
        };
        // A bundle left from an earlier prompt, for example after refreshDialog, is reused without
        // a new screenshot. Otherwise data is captured asynchronously and cb runs when the capture
        // reports back.
        if (bundleId == null) {
            requestSessionData(cb);
        } else {
            cb.onData(null);
        }
    }

    /**
     * A configured browser URL wins and gets session details as query parameters; otherwise
     * ProvideFeedbackActivity receives the bundle key as an extra. Does nothing if no activity is
     * in front.
     */
    final void openFeedback(int bundleId, float elapsedTime) {
        final Activity activity = activityProvider.getCurrentActivity();
        if (activity == null) {
            Log.w(LogTags.Constants, "openProvideFeedback failed, can't find Activity");
            return;
        }
        Intent intent;
        if (options != null && options.getBrowserUrl() != null) {
            Uri uri = buildFeedbackUri(activity, options.getBrowserUrl(), elapsedTime);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(ResponseKeys.BUNDLE_ID, bundleId);
        }

        activity.startActivity(intent);
        // Clearing the key makes the next prompt capture fresh data; the stored bundle itself
        // stays in BundleStore.
        this.bundleId = null;
    }

    /**
     * Adds session label, elapsed time, user, platform, package, version and screen name to the
     * given URL, skipping null values. An elapsedTime of 12.5, for example, becomes
     * timestamp=12.5.
     */
    private Uri buildFeedbackUri(Context context, String url, float elapsedTime) {
        String sessionUrl = sessionState.getSession().getLabel();

        Uri.Builder builder = Uri.parse(url).buildUpon();
        appendParam(builder, "sessionUrl", sessionUrl);
        appendParam(builder, "timestamp", String.valueOf(elapsedTime));
        appendParam(builder, "user", sessionState.getUserId());
        appendParam(builder, "platform", "android");
        appendParam(builder, "packageName", DeviceInfo.getPackageName(context));
        appendParam(builder, "versionName", DeviceInfo.getVersionName(context));
        appendParam(builder, "versionCode", String.valueOf(DeviceInfo.getVersionCode(context)));
        appendParam(builder, "screenName", sessionState.getScreenName());
        return builder.build();
    }

    private Uri.Builder appendParam(Uri.Builder uriBuilder, String name, String value) {
        if (value != null) uriBuilder.appendQueryParameter(name, value);
        return uriBuilder;
    }

    public interface FeedbackDataCallback {
        public void onData(HashMap<String,Object> params);
    }

    /**
     * Captures a screenshot and, when the capture reports back, gathers session, user, device and
     * feedback configuration values into one map for cb. The options and verifier set at that
     * moment are the ones included.
     */
    public void requestSessionData(final FeedbackDataCallback cb) {
        // Times are taken when the request is made, not when the capture finishes. A session
        // started 90500 ms ago gives 90.5; appTimeSeconds is seconds since the epoch.
        final float sessionTimeSeconds = (System.currentTimeMillis() - sessionState.getSessionStartTime()) / 1000f;
        final float appTimeSeconds = System.currentTimeMillis() / 1000f;
        ScreenshotRequest.capture(sessionState, activityProvider, new CaptureCallback() {
            @Override
            public void onCaptured(ScreenshotResult result) {
                HashMap<String,Object> params = new HashMap<String,Object>(32);
                params.put(ResponseKeys.SESSION_ID, sessionState.getSession().getToken());
                params.put(ResponseKeys.APP_TOKEN, sessionState.getAppToken());
                params.put(ResponseKeys.USER_ID, sessionState.getUserId());
                params.put(ResponseKeys.SESSION_TIME, sessionTimeSeconds);
                params.put(ResponseKeys.APP_TIME, appTimeSeconds);
                params.put(ResponseKeys.FEEDBACK_OPTIONS, options);
                params.put(ResponseKeys.FEEDBACK_VERIFIER, verifier);
                params.put(ResponseKeys.FEEDBACK_SETTINGS, sessionState.getSettings().getFeedbackSettings());
                params.put(ResponseKeys.TRANSPORT, new Transport(sessionState.getEndpointUrl()));
                params.put(ResponseKeys.SCREEN_NAME, sessionState.getScreenName());
                // A null capture result still delivers the data, only without a screenshot.
                params.put(ResponseKeys.SCREENSHOT, result == null ? null : result.getBitmap());
                params.put(ResponseKeys.USER_ATTRIBUTES, sessionState.getUserAttributes());
                params.put(ResponseKeys.DEVICE_ID, sessionState.getDeviceId());
                params.put(ResponseKeys.SDK_VERSION, sessionState.getSdkVersion());
                params.put(ResponseKeys.APP_VERSION, sessionState.getAppVersion());
                params.put(ResponseKeys.BUILD_ID, sessionState.getBuildId());
                params.put(ResponseKeys.PROJECT_ID, sessionState.getProjectId());
                params.put(ResponseKeys.DEVICE_DETAILS, sessionState.getDeviceDetails());
                params.put(ResponseKeys.TESTER_EMAIL, sessionState.getTesterEmail());
                params.put(ResponseKeys.LOCALE, sessionState.getLocale());
                // send all values to feedback ui
                if (cb != null)
                    cb.onData(params);
            }
        });
    }

    /**
     * Starts a prompt as if the device had been shaken, whether or not the sensor is registered.
     */
    public void triggerShake() {
        shakeListener.onShake();
    }

    /**
     * Has no effect when no prompt is held, so the count only drops for a prompt that was counted
     * when it was built.
     */
    public void cancelFeedback() {
        // the dismissed prompt does not count against the limit
        if (dialog != null) {
            shakeCount--;
            DialogUtils.dismissQuietly(dialog);
        }
    }

    /**
     * Drops the dialog reference without dismissing it and runs onShake again. That builds a new
     * prompt from the stored bundle while bundleId is still set, and the new prompt is counted
     * again.
     */
    public void refreshDialog() {
        if (dialog != null) {
            dialog = null;
            onShake();
        }
    }

    /**
     * No: closes the prompt, removes the stored session data and clears bundleId, so the next
     * prompt captures afresh.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismissQuietly(FeedbackManager.this.dialog);
            FeedbackManager.this.dialog = null;
            BundleStore.getInstance().remove(bundleId);
            bundleId = null;
        }
    };

    /**
     * The same cleanup as No, for a cancelled prompt.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DialogUtils.dismissQuietly(FeedbackManager.this.dialog);
            FeedbackManager.this.dialog = null;
            BundleStore.getInstance().remove(bundleId);
            bundleId = null;
        }
    };

    /**
     * Opens feedback directly, with the screenshot kept.
     */
    public void openFeedbackManually() {
        showFeedbackDialog(true);
    }

    /**
     * Uses the same guards as onShake but has no prompt limit and no counting. Once the data is
     * ready, ShakeDialogCallback opens feedback at once instead of asking first; showScreenshot
     * false drops the captured screenshot.
     */
    public void showFeedbackDialog(boolean showScreenshot) {
        // feedback screen already in front, or not available without it in the manifest
        if (sessionState == null || activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) {
            return;
        }

        // From here every early return has to release the flag.
        if (!inProgress.compareAndSet(false, true)) {
            return;
        }

        final Activity activity = activityProvider.getCurrentActivity();
        if (activity == null) {
            Log.w(LogTags.Constants, "onShake failed, can't find Activity");
            inProgress.set(false);
            return;
        }

        // one dialog at a time, and not while still in feedback activity
        if (dialog != null || ProvideFeedbackActivity.resumed) {
            inProgress.set(false);
            return;
        }

        final FeedbackDataCallback cb = new ShakeDialogCallback(this, showScreenshot);

        // Reuses an existing bundle, as onShake does.
        if (bundleId == null) {
            requestSessionData(cb);
        } else {
            cb.onData(null);
        }
    }

    /**
     * Registers the shake detector for the default accelerometer at the normal delay rate;
     * stopListening unregisters the same pair.
     */
    public void startListening() {
        listening = true;
        sensorManager.registerListener(shakeDetector, sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        listening = false;
        sensorManager.unregisterListener(shakeDetector, sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Read when data is captured and again when feedback opens; a browser URL in it sends feedback
     * to the browser instead of ProvideFeedbackActivity.
     */
    public void setOptions(FeedbackOptions options) {
        this.options = options;
    }

    /**
     * Passed to the feedback screen inside the captured data.
     */
    public void setVerifier(FeedbackVerifier verifier) {
        this.verifier = verifier;
    }

    /**
     * Yes button: closes the prompt and opens feedback with the bundle key and time copied when
     * the prompt was built.
     */
    private class ProvideFeedbackClickListener implements DialogInterface.OnClickListener {

        private final int bundleId;
        private final float elapsedTime;

        ProvideFeedbackClickListener(int bundleId, float elapsedTime) {
            this.bundleId = bundleId;
            this.elapsedTime = elapsedTime;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismissQuietly(FeedbackManager.this.dialog);
            FeedbackManager.this.dialog = null;
            openFeedback(bundleId, elapsedTime);
        }
    }
}
