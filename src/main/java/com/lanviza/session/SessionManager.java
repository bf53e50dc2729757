/*
 * Coordinates one recording session for an Android app. It asks the server to start a session,
 * applies the settings that come back, and installs recorders plus screenshot, log and crash hooks
 * that all feed a single EventQueue. beginSession builds the start request through RequestBuilder
 * and sends it over the Transport. serverCallback passes the reply to handleStartResponse, which
 * either starts the Session, the queue's uploader and installHooks, or acts on a failure code such
 * as an update offer or a moved endpoint. Lifecycle callbacks pause modules in the background, arm
 * a timer that caps background time, and start a new session on return once the old one has
 * stopped. The readyToStart flag allows only one start request in flight, and sessionContext
 * exposes this shared state to the registered components.
 */
package com.lanviza.session;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogTags;
import com.lanviza.Options;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.ActivityLifecycleTracker;
import com.lanviza.core.LifecycleListener;
import com.lanviza.core.SessionContext;
import com.lanviza.events.EventQueue;
import com.lanviza.hooks.app.AppComponent;
import com.lanviza.hooks.crash.CrashComponent;
import com.lanviza.hooks.crash.CrashHandler;
import com.lanviza.hooks.crash.CrashListener;
import com.lanviza.hooks.crash.CrashReporter;
import com.lanviza.hooks.crash.EnvironmentChecker;
import com.lanviza.hooks.distribution.DistributionChecker;
import com.lanviza.hooks.feedback.FeedbackComponent;
import com.lanviza.hooks.logs.LineFilter;
import com.lanviza.hooks.logs.LogFileReader;
import com.lanviza.hooks.logs.LogListener;
import com.lanviza.hooks.logs.LogReader;
import com.lanviza.hooks.logs.LogcatReader;
import com.lanviza.hooks.screenshots.ScreenshotCallback;
import com.lanviza.masking.ScreenshotResult;
import com.lanviza.hooks.screenshots.ScreenshotTask;
import com.lanviza.masking.ViewFilter;
import com.lanviza.hooks.sensors.GestureMonitor;
import com.lanviza.hooks.sensors.SensorTask;
import com.lanviza.hooks.sensors.SensorsComponent;
import com.lanviza.hooks.sensors.TouchTracker;
import com.lanviza.hooks.sensors.recorders.FrameRecorder;
import com.lanviza.hooks.sensors.recorders.GyroscopeRecorder;
import com.lanviza.hooks.sensors.recorders.LocationRecorder;
import com.lanviza.hooks.sensors.recorders.MemoryRecorder;
import com.lanviza.hooks.sensors.recorders.NetworkRecorder;
import com.lanviza.hooks.sensors.recorders.ProximityRecorder;
import com.lanviza.hooks.sensors.recorders.TelephonyRecorder;
import com.lanviza.hooks.sensors.recorders.TouchRecorder;
import com.lanviza.hooks.sensors.recorders.WifiRecorder;
import com.lanviza.hooks.session.SessionComponent;
import com.lanviza.hooks.uploads.PendingUploads;
import com.lanviza.hooks.user.UserData;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.model.AppUpdatedEvent;
import com.lanviza.model.AutoUpdateResultEvent;
import com.lanviza.model.BackgroundCapEvent;
import com.lanviza.model.EncryptedLogEvent;
import com.lanviza.model.Event;
import com.lanviza.model.LogEvent;
import com.lanviza.model.StatusEvent;
import com.lanviza.modules.audio.AudioRecorder;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.network.transport.NetworkUtils;
import com.lanviza.network.transport.Transport;
import com.lanviza.network.transport.TransportFactory;
import com.lanviza.platform.recording.AudioRecording;
import com.lanviza.feedback.FeedbackManager;
import com.lanviza.update.AutoUpdateManager;
import com.lanviza.settings.Settings;
import com.lanviza.settings.SettingsParser;
import com.lanviza.utils.AesEncryptor;
import com.lanviza.utils.ComponentRegistry;
import com.lanviza.utils.DeviceDataCollector;
import com.lanviza.utils.DeviceInfo;
import com.lanviza.utils.DisabledEncryptor;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.HookConfig;
import com.lanviza.utils.IdCounter;
import com.lanviza.utils.InstallIdentifier;
import com.lanviza.utils.RandomBytes;
import com.lanviza.utils.ResponseKeys;
import com.lanviza.utils.RsaEncryptor;
import com.lanviza.utils.StackTraces;
import com.lanviza.utils.ValueComparer;
import com.lanviza.utils.ViewFinder;
import com.lanviza.utils.ViewTracker;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives crash callbacks through CrashListener. handleStartResponse, the timer tasks and the
 * lifecycle callbacks all read and replace the same fields, so session, featureFlags and the task
 * references can change between any two calls.
 */
public class SessionManager implements CrashListener {

	/**
	 * A log line whose tag equals this key is never queued. onLogLine parses its message as an
	 * integer view ID and adds it to the masking filter instead.
	 */
	private static final String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";
	private static final String DEFAULT_ENDPOINT = "https://api.sandpiper.example/services/";

	private DeviceDataCollector deviceDataProvider = new DeviceDataCollector();
	/**
	 * Built lazily by buildRequestParams or rebuilt by each beginSession. restartSession uses it
	 * without a null check, so a session must have begun at least once before an update result
	 * arrives.
	 */
	private RequestBuilder requestBuilder;
	private ActivityLifecycleTracker lifecycleCallbacks;
	private String appToken;
	/**
	 * Holds the data from the server's start response. It stays null until the first response, so
	 * getCachedOptions and getAppVersionCode fall back to the values saved in preferences.
	 */
	SessionPreferences sessionInfo;
	private Context appContext;
	private SystemServices appEnvironment;
	/**
	 * Base URL of the service. startWithAttributes replaces it with the stored endpoint and
	 * setEndpoint with a normalized one; apiClient must be rebuilt whenever it changes, or
	 * requests keep going to the old address.
	 */
	String endpointUrl = DEFAULT_ENDPOINT;

	/**
	 * Single sink for every event in this class. stopSession shuts it down, and
	 * handleStartResponse starts it again with the new Session.
	 */
	final EventQueue eventQueue = new EventQueue();
	private Options options = new Options();
	private LogReader logReader;
	/**
	 * Declared before logBuffer so it is already set when the buffer is built, because instance
	 * fields initialize in textual order.
	 */
	final LogListener logListener = new LogLineListener();
	private CrashReporter crashReporter;
	/**
	 * Captured just before stopSession stops the session, so resumeSessionServices can pass it to
	 * beginSession as the previous session URL.
	 */
	private String lastSessionUrl;
	private FrameRecorder frameRecorder;
	private LocationRecorder locationRecorder;

	private AudioRecorder audioRecorder;
	/**
	 * Created for each session in beginSession and filled with recorders by installHooks.
	 * ViewScanTask reads it to decide whether newly tracked views start paused.
	 */
	SensorTask sensorTask;
	private PausableTask heartbeatTask;
	private ScreenshotTask screenshotTask;
	/**
	 * Shared between ViewScanTask on the timer thread and the pause, resume and status methods, so
	 * every access locks on the list itself.
	 */
	private final List<ViewTracker.TrackedView> trackedViews = new ArrayList<>();
	/**
	 * Holds a callback given before any ScreenshotTask exists. installHooks hands it to the task
	 * it creates and then clears it.
	 */
	private Runnable pendingScreenshotCallback;
	/**
	 * Enforces the maximum session length. It is disarmed while paused or in the background and
	 * rearmed on resume, and its expiry stops the session.
	 */
	private SessionLengthTimer sessionTimeoutTask;
	private TimerTask backgroundTask;
	private Timer backgroundTimer;
	private List<SessionStateListener> sessionListeners = new ArrayList<>();
	private Session session = new Session();
	private Settings featureFlags;

	private String currentActivityName = null;

	/**
	 * inBackground follows the app lifecycle and manuallyPaused follows pauseRecording and
	 * resumeRecording. resumeSessionServices resumes nothing while either one is set.
	 */
	private boolean inBackground = false;
	private boolean manuallyPaused = false;
	FeedbackManager feedbackController;
	private FeedbackVerifier feedbackVerifier;
	private FeedbackOptions feedbackOptions;
	private ViewFilter maskingManager;
	private final TouchTracker touchTracker;
	private final GestureMonitor gestureMonitor;
	final UserData userData;
	private final EnvironmentChecker environmentChecker;
	private SessionComponent sessionHandler;
	/**
	 * Null means log lines are queued as plain text. setPublicKey sets it once, to an AES
	 * encryptor, or to a DisabledEncryptor when the key cannot be used.
	 */
	private Encryptor encryptor = null;
	/**
	 * Set by setPublicKey. beginSession and restartSession run it before sending the start
	 * request, so the key event is queued for each new session.
	 */
	private Runnable pendingSetupTask = null;
	/**
	 * Background time in milliseconds before the background timer caps the session. The default
	 * 300000 is 300 seconds, and a start response may replace it with
	 * backgroundTimeUntilStopSession.
	 */
	long backgroundCapMillis = 300000L;

	ComponentRegistry componentRegistry = new ComponentRegistry();

	/**
	 * Collects lines given to addLogLine. beginSession flushes them into the event queue before it
	 * sends the start request.
	 */
	private final LogBuffer logBuffer = new LogBuffer(logListener);

	/**
	 * An audio record prepared for an activity that resumed while audio recording was off.
	 * installHooks starts it once the session's settings turn audio on.
	 */
	private AudioRecording.PendingRecord pendingActivityRecord;

	/**
	 * Connects the update flow back to this manager. Listeners are told of download progress and
	 * results, and every reported result restarts the session without the update.
	 */
	private AutoUpdateManager autoUpdateManager = new AutoUpdateManager(new AutoUpdateManager.AutoUpdateHost() {

		@Override
		public void reportStatus(int result) {
			// A decline or the start of an install notifies listeners that the update was
			// dismissed; the errors below notify them of a download failure. Every result restarts
			// the session.
			if (result == AutoUpdateManager.DECLINED || result == AutoUpdateManager.INSTALLING) {
				for (SessionStateListener listener : sessionListeners) {
					listener.onAutoUpdateDismissed();
				}
			}

			if (result == AutoUpdateManager.ERROR_PARSE || result == AutoUpdateManager.ERROR_ACTIVITY_MISSING
					|| result == AutoUpdateManager.ERROR_NO_ACTIVITY || result == AutoUpdateManager.ERROR_URL_MISSING) {

				for (SessionStateListener listener : sessionListeners) {
					listener.onAutoUpdateDownloadFailed();
				}
			}

			restartSession(result);
		}

		@Override
		public void onDownloadStarted() {
			for (SessionStateListener listener : sessionListeners) {
				listener.onAutoUpdateDownloadStarted();
			}
		}

		@Override
		public void onDownloadCompleted() {
			for (SessionStateListener listener : sessionListeners) {
				listener.onAutoUpdateDownloadCompleted();
			}
		}

		@Override
		public Integer getInstallFlags() {
			// Reads an integer from the x-auto-update-setflags attribute. A missing value returns
			// null, and so does one that fails Integer.valueOf, such as "abc".
			String str = options.getAttribute("x-auto-update-setflags", null);
			if (str != null) {
				try {
					return Integer.valueOf(str);
				} catch (NumberFormatException ignored) {
				}
			}
			return null;
		}


	});

	/**
	 * Registers seven components with componentRegistry (session, user, environment, feedback,
	 * crash, sensors and app), which then forwards session start, stop, crash and activity events
	 * to each. sessionContext is already set here because field initializers run before the
	 * constructor body.
	 */
	public SessionManager() {
		touchTracker = new TouchTracker();
		gestureMonitor = new GestureMonitor();
		maskingManager = new ViewFilter();
		sessionHandler = new SessionComponent(sessionContext);
		componentRegistry.register(sessionHandler);

		userData = new UserData(sessionContext);
		environmentChecker = new EnvironmentChecker();
		componentRegistry.register(userData);
		componentRegistry.register(environmentChecker);
		componentRegistry.register(new FeedbackComponent(sessionContext));
		componentRegistry.register(new CrashComponent(sessionContext));
		componentRegistry.register(new SensorsComponent(sessionContext));
		componentRegistry.register(new AppComponent(sessionContext));
	}

	/**
	 * Matches on the simple class name, so any class called AutoUpdateActivity counts. A null
	 * activity returns false.
	 */
	private boolean isAutoUpdateActivity(Activity activity) {
		return activity != null && activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
	}

	/**
	 * Creates requestBuilder on first use from the current context, token and services, then
	 * returns copyParams. Callers such as didCrash add their own keys to the returned map.
	 */
	private Map<String, String> buildRequestParams() {
		if (requestBuilder == null) {
			requestBuilder = RequestBuilder.create(
					appContext,
					appToken,
					sessionContext,
					appEnvironment != null ? appEnvironment.packageManager : null,
					touchTracker != null ? touchTracker.getIds() : null);
		}

		return requestBuilder.copyParams();
	}

	/**
	 * Prefers the options from the current server response and falls back to the copy saved in
	 * preferences when no response has arrived yet.
	 */
	private String getCachedOptions(Context context) {
		if (sessionInfo != null) {
			return sessionInfo.getOptions();
		} else {
			return SessionPreferences.getSavedOptions(context);
		}
	}

	/**
	 * Returns the tester ID, taken from sessionInfo or else from preferences.
	 * sessionContext.getStoredVersionCode reports it only when it is positive.
	 */
	private int getAppVersionCode(Context context) {
		if (sessionInfo != null) {
			return sessionInfo.getTesterId();
		} else {
			return SessionPreferences.getSavedTesterId(context);
		}
	}

	/**
	 * Creates the tracker only once, so repeated start calls don't register duplicate callbacks.
	 * Registration requires API level ICE_CREAM_SANDWICH or later.
	 */
	private void registerLifecycleCallbacks(Context context) {
		if (lifecycleCallbacks == null) {
			lifecycleCallbacks = new ActivityLifecycleTracker(context, activityCallbacks);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
			}
		}
	}

	/**
	 * Sends a new start request with the restart flag set, reusing the request builder from the
	 * last beginSession. The readyToStart guard drops the call while another request is in flight.
	 * The result code is queued as an AutoUpdateResultEvent after the request goes out.
	 */
	private void restartSession(int result) {
		if (!readyToStart) {
			logVerbose("Can't call more than 1 startSession in parallel");
			return;
		}
		readyToStart = false;

		logVerbose("Restarting Session With No Upgrade");

		apiClient.startSession(requestBuilder.buildRequest(appContext, options, session, userData,
				environmentChecker, encryptor, true), serverCallback);

		// Queues the encryption-key event for this session before it starts. The task itself skips
		// a resend for a session it already handled.
		if (pendingSetupTask != null) {
			pendingSetupTask.run();
		}
		eventQueue.addEvent(new AutoUpdateResultEvent(result));
	}

	/**
	 * Tears down, under the session lock, everything installHooks set up. The old URL is saved
	 * first. The Session is then stopped and replaced by a new one built from it, so later calls
	 * see an unstarted session. Each task reference is nulled, so pauseModules, resumeModules and
	 * areServicesRunning skip them until the next installHooks.
	 */
	private void stopSession() {
		synchronized (session) {
			AudioRecording.stopAll();
			componentRegistry.onSessionStopped();
			lastSessionUrl = getSessionUrl();
			logVerbose("Stop session: " + lastSessionUrl);
			session.stop();
			session = new Session(session);
			eventQueue.shutdown();

			if (sensorTask != null) {
				sensorTask.stop();
				// cancel also removes this TimerTask from the session timer's schedule, and a
				// cancelled TimerTask cannot be scheduled again.
				sensorTask.cancel();
				sensorTask = null;
			}

			if (screenshotTask != null) {
				screenshotTask.stop();
				screenshotTask = null;
			}

			if (heartbeatTask != null) {
				heartbeatTask.stop();
				heartbeatTask = null;
			}

			if (logReader != null) {
				logReader.shutdown();
				logReader = null;
			}

			gestureMonitor.stop();
			cancelBackgroundTimer();

			backgroundTask = null;

			for (SessionStateListener listener : sessionListeners) {
				listener.onSessionStopped();
			}
		}
	}

	/**
	 * Needs lifecycleCallbacks and appEnvironment to be set first. When no FeedbackOptions were
	 * given, a default set is built and kept, so later controllers share it.
	 */
	private FeedbackManager createFeedbackController(Context context) {
		FeedbackManager controller = new FeedbackManager(lifecycleCallbacks,
				sessionContext, context, appEnvironment.sensorManager);
		if (feedbackOptions == null) {
			feedbackOptions = new FeedbackOptions.Builder().build();
		}
		controller.setOptions(feedbackOptions);
		controller.setVerifier(feedbackVerifier);
		return controller;
	}

	/**
	 * Replaces any existing controller so it picks up the current options and verifier. The old
	 * one stops listening first, and listening restarts only if the settings allow it.
	 */
	private void refreshFeedbackController() {
		if (feedbackController != null) {
			// there's already feedback controller initialized, release it first
			releaseFeedbackController();
			feedbackController = null;
		}
		feedbackController = createFeedbackController(appContext);

		showFeedbackFormIfNeeded();
	}

	private void releaseFeedbackController() {
		if (feedbackController != null) {
			feedbackController.stopListening();
		}
	}

	/**
	 * Starts shake listening when the enableFeedbackForm option lists shake among its
	 * pipe-separated values, for example "shake|button". Without that option, the shake feature
	 * flag decides. Nothing happens until both the controller and the settings exist.
	 */
	private void showFeedbackFormIfNeeded() {
		if (feedbackController == null || featureFlags == null) {
			// feedback controller or features have not been initialized yet
			return;
		}

		String value = options.getString("enableFeedbackForm", null);
		if (value == null) {
			if (featureFlags.isShakeFeedbackEnabled()) {
				feedbackController.startListening();
			}
		} else {
			// The local list shadows the options field inside this branch.
			List<String> options = Arrays.asList(value.trim().split("\\|"));
			if (options.contains("shake")) {
				feedbackController.startListening();
			}
		}
	}

	/**
	 * Schedules one check backgroundCapMillis after the app goes to the background, measured
	 * against the session's elapsed time when the check is scheduled. Example: backgrounded at
	 * elapsed 10000 ms with the default cap, the check sees at least 310000 ms, queues a
	 * BackgroundCapEvent with (10000 + 300000) / 1000 = 310, and expires the session timeout.
	 */
	private void startBackgroundTimer() {
		logVerbose("backgroundTimer started " + backgroundCapMillis + " (ms)");
		backgroundTimer = new Timer("sandpiper-background-timer");
		backgroundTask = new TimerTask() {
			private long startTime = session.getElapsedTime();
			// Guards against a second run, because resumeSessionServices may also call run
			// directly when the timer has not fired.
			private boolean handled = false;

			@Override
			public void run() {
				Log.d(LogTags.Constants, "Background task run");
				if (handled) {
					return;
				}
				handled = true;

				Log.d(LogTags.Constants, "Checking if session should be stopped "
						+ (session.getElapsedTime() - startTime) + " " + backgroundCapMillis);

				if ((session.getElapsedTime() - startTime) >= backgroundCapMillis) {
					// if timer expired but app is still backgrounded
					// stop session
					Log.d(LogTags.Constants, "Sending session background cap event");
					eventQueue.addEvent(new BackgroundCapEvent(
							(startTime + backgroundCapMillis) / 1000));
					if (sessionTimeoutTask != null) {
						sessionTimeoutTask.expire();
						sessionTimeoutTask = null;
					}
				} else if (!sessionContext.isSessionRunning()) {
					// drop the scheduled session timeout task
					if (sessionTimeoutTask != null) {
						sessionTimeoutTask.disarm();
					}
					sessionTimeoutTask = null;
				}
				// Cancels the timer from inside its own task, so the timer thread ends once this
				// single check finishes.
				if (backgroundTimer != null) {
					backgroundTimer.cancel();
				}
			}
		};
		backgroundTimer.schedule(backgroundTask, backgroundCapMillis);
	}

	/**
	 * Leaves backgroundTask set, so resumeSessionServices can still run its check directly after
	 * the timer is gone. Only stopSession and resumeSessionServices clear it.
	 */
	private void cancelBackgroundTimer() {
		if (backgroundTask != null) {
			backgroundTask.cancel();
		}

		if (backgroundTimer != null) {
			backgroundTimer.cancel();
			backgroundTimer = null;
		}
	}

	/**
	 * Arms the timer only for a running session. Modules keep running in the background only when
	 * the settings allow background recording. Screenshots, feedback listening and the session
	 * timeout are paused in every case.
	 */
	private void onAppBackgrounded() {
		inBackground = true;

		// don't start background timer if session is stopped
		if (sessionContext.isSessionRunning()) {
			startBackgroundTimer();
		}

		// stop other services, if any
		if (featureFlags != null && !featureFlags.isBackgroundRecordingEnabled()) {
			pauseModules();
		}

		// stop screenshots and session timeout
		pauseSessionServices();
	}

	private void pauseSessionServices() {
		releaseFeedbackController();

		pauseScreenshots();

		if (sessionTimeoutTask != null) {
			sessionTimeoutTask.disarm();
		}
	}

	/**
	 * The timer is cancelled before resuming, so the background check now runs only if
	 * resumeSessionServices calls it.
	 */
	private void onAppForegrounded() {
		inBackground = false;

		cancelBackgroundTimer();
		resumeSessionServices();
	}

	/**
	 * Does nothing while paused by hand or in the background. A stopped session, or one whose
	 * elapsed time passed backgroundCapMillis, has its pending background check run at once; a
	 * live one has its timeout rearmed. A new session then begins with the previous URL, but only
	 * when none is running, a token and context are known, no update is pending or on screen, and
	 * a session had started before. Afterwards shake listening, modules and screenshots resume,
	 * and a type 5 event is queued.
	 */
	private void resumeSessionServices() {
		if (manuallyPaused || inBackground) {
			// manually paused or out of focus
			return;
		}

		// Compares the session's total elapsed time with backgroundCapMillis, not the time spent
		// in the background.
		if (!sessionContext.isSessionRunning() || session.getElapsedTime() > backgroundCapMillis) {
			// in case session timeout check has not run
			if (backgroundTask != null) {
				backgroundTask.run();
				backgroundTask = null;
			}
		} else {
			if (sessionTimeoutTask != null) {
				// rearm returns the task to keep, and that replaces the old reference.
				sessionTimeoutTask = sessionTimeoutTask.rearm();
			}
		}

		if (!sessionContext.isSessionRunning()
				&& appToken != null
				&& appContext != null
				&& !autoUpdateManager.hasPendingUpdate()
				&& !isAutoUpdateActivity(lifecycleCallbacks.getCurrentActivity())
				&& session.getStartTime() != 0) {
			// session has been closed, start a new one
			beginSession(appContext, lastSessionUrl);
		}

		showFeedbackFormIfNeeded();

		resumeModules();

		resumeScreenshots();

		eventQueue.addEventOfType(5);
	}

	/**
	 * Pauses only what exists: the task references are null before installHooks and after
	 * stopSession.
	 */
	private void pauseModules() {
		if (logReader != null) {
			logReader.pauseReading();
		}
		if (heartbeatTask != null) {
			heartbeatTask.pause();
		}
		if (sensorTask != null) {
			sensorTask.pause();
		}
		synchronized (trackedViews) {
			for (ViewTracker.TrackedView view : trackedViews) {
				view.pause();
			}
		}
	}

	/**
	 * Mirrors pauseModules. Views that ViewScanTask adds later start paused whenever the sensor
	 * task is not running.
	 */
	private void resumeModules() {
		if (logReader != null) {
			logReader.resumeReading();
		}
		if (heartbeatTask != null) {
			heartbeatTask.resume();
		}
		if (sensorTask != null) {
			sensorTask.resume();
		}
		synchronized (trackedViews) {
			for (ViewTracker.TrackedView view : trackedViews) {
				view.resume();
			}
		}
	}

	private void pauseScreenshots() {
		if (screenshotTask != null) {
			screenshotTask.setPaused(true);
		}
	}

	private void resumeScreenshots() {
		if (screenshotTask != null) {
			screenshotTask.setPaused(false);
		}
	}

	/**
	 * Audio needs loaded settings with audio turned on and a started session. Activities resumed
	 * before that keep only a prepared record.
	 */
	private boolean isAudioRecordingEnabled() {
		return featureFlags != null && featureFlags.isAudioEnabled() && session.isStarted();
	}

	/**
	 * Handles the body of a start reply. On status ok it starts the Session with the returned
	 * token and address, saves the response and credentials, loads the settings, starts the event
	 * queue and its uploader, records version and install data, then installs hooks and notifies
	 * listeners. On status fail it frees the start guard and acts on the code. Any exception, such
	 * as a missing sessionToken, is caught and logged, and the remaining steps are skipped.
	 */
	private void handleStartResponse(String serverResponse) {
		// the response carries the session token and credentials, so its body is not logged
		logVerbose("Received server response");
		String status;
		try {
			JSONObject responseJson = new JSONObject(serverResponse);

			status = responseJson.getString("status");
			// A fail with code 107 only logs and returns, so freeing readyToStart is left to
			// serverCallback.onFinish.
			if (status != null && (status.equals("fail") && responseJson.optInt("code", 0) == 107)) {
				Log.e(LogTags.Constants,
						"Failed to initialize Sandpiper, this is probably the wrong SDK App Token. " +
								"Please use the token from https://app.sandpiper.example/settings/#app-token " +
								"and referer to the documentation for more information");
				return;
			}

			if (status != null && status.equals("ok")) {
				String sessionToken = responseJson.getString("sessionToken");
				String endpointAddress = responseJson.getString("endpointAddress");
				session.start(sessionToken, apiFactory, endpointAddress);

				sessionInfo = new SessionPreferences(appContext, responseJson, endpointUrl);

				// Settings must load before installHooks, and before isSessionRunning is asked,
				// because both read featureFlags.
				loadFeatures(sessionInfo.getOptions());

				// parse credentials we got from server
				if (responseJson.has("credentials")) {
					JSONObject credJson = responseJson.getJSONObject("credentials");
					int testerId = credJson.getInt("testerId");
					String testerSecret = credJson.getString("secret");
					sessionInfo.saveCredentials(testerId, testerSecret);
				}

				// Order matters here: the queue receives the session and the session's sender
				// before the uploader starts and the first flush is requested.
				eventQueue.startSession(session);
				eventQueue.setTransport(session.getSender());
				eventQueue.startUploader();
				eventQueue.requestFlush();

				// report app updated event
				// if this is the first session after an update
				Long versionCode = SessionPreferences.getLastVersionCode(this.appContext);
				// An AppUpdatedEvent is queued only when a version code was saved earlier and
				// differs from the running one. A first run with nothing saved queues none.
				if (versionCode != null && ValueComparer.differs(Long.valueOf(DeviceInfo.getVersionCode(appContext)), versionCode)) {
					eventQueue.addEvent(new AppUpdatedEvent());
				}

				// update current version code as well
				SessionPreferences.saveAutoUpdateInfo(this.appContext, DeviceInfo.getVersionCode(appContext));

				// Update sessionInfo with current install identifier
				final String currentInstallId = InstallIdentifier.get(this.appContext);
				// When consumePreviousSessionToken hands back a token, that earlier session is
				// ended through sessionInfo. The current token and install ID are then saved for
				// the next start.
				final String previousIdentifier = sessionInfo.consumePreviousSessionToken(currentInstallId);
				if (previousIdentifier != null) {
					sessionInfo.endSession(previousIdentifier);
				}
				sessionInfo.savePreviousSessionToken(session.getToken(), currentInstallId);

				if (responseJson.has("sessionUrl")) {
					session.setLabel(responseJson.getString("sessionUrl"));
				}

				if (responseJson.has("backgroundTimeUntilStopSession")) {
					// Read with getInt and taken as milliseconds. It replaces the cap for every
					// later background timer.
					backgroundCapMillis = responseJson.getInt("backgroundTimeUntilStopSession");
				}

				componentRegistry.onSessionStarted(appContext, responseJson);

				installHooks();

				// report session started
				for (SessionStateListener listener : sessionListeners) {
					listener.onSessionStarted(this.getSessionUrl());
					listener.onNoAutoUpdateAvailable();
				}

				// report new relic url if possible
				reportNewRelicUrl();

			} else if (status != null && status.equals("fail")) {
				// A failed start frees the guard at once, so the code 122 branch below can call
				// startSession again.
				readyToStart = true;

				int code = responseJson.getInt("code");

				for (SessionStateListener it : sessionListeners) {
					it.onSessionFailed();
				}

				// Code 101 stores the offered update, shows its dialog and returns. The session
				// stays unstarted until the update flow reports back through reportStatus, which
				// restarts it.
				if (code != 101) {
					for (SessionStateListener it : sessionListeners) {
						it.onNoAutoUpdateAvailable();
					}
				} else {
					// an update exists, store json for later use
					autoUpdateManager.parseUpdateInfo(responseJson);

					// The second argument is true when the app is not in the foreground.
					autoUpdateManager.showUpdateDialog(lifecycleCallbacks.getCurrentActivity(), !lifecycleCallbacks.isInForeground());

					// remember the current version code
					SessionPreferences.saveAutoUpdateInfo(appContext, DeviceInfo.getVersionCode(appContext));

					// report update found
					for (SessionStateListener it : sessionListeners) {
						it.onAutoUpdateAvailable(autoUpdateManager.getUpgradeUrl());
					}
					return;
				}

				// Code 122 saves the endpoint from the response, switches apiClient to it and
				// sends a new start request. Every other code still loads the response's options
				// and rebuilds the feedback controller.
				if (code == 122) {
					String endpointToken = responseJson.getString(ResponseKeys.TOKEN_KEY);
					String endpointAddress = responseJson.optString(ResponseKeys.ADDRESS_KEY, null);

					// store current endpoint
					storeEndpoint(appContext, endpointToken, endpointAddress);

					// start using currently stored endpoint
					setEndpoint(fetchEndpoint(appContext, endpointUrl));

					// start a new session with newly stored endpoint
					startSession(appContext);
				} else {
					sessionInfo = new SessionPreferences(appContext, responseJson, endpointUrl);
					loadFeatures(sessionInfo.getOptions());

					refreshFeedbackController();

					logVerbose("Start session fail (code: " + code + ")");
				}
			} else {
				logVerbose("Can't start session");
			}
		} catch (Throwable t) {
			logError("Throwable", t);
		}
	}

	/**
	 * Sets an attribute holding the session URL on an optional monitoring class found by
	 * reflection. When that class or method is absent, the exception is swallowed.
	 */
	private void reportNewRelicUrl() {
		try {
			// NewRelic SDK may not be installed
			Class<?> cls = Class.forName("com.newrelic.agent.android.NewRelic");
			Method method = cls.getMethod("setAttribute", String.class, String.class);
			method.invoke(null, "Sandpiper URL", getSessionUrl());
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Options arrive as a comma-separated list, and null gives an empty array. The parsed Settings
	 * are also pushed to the event queue, so both use the same flags.
	 */
	private void loadFeatures(String options) {
		String[] features = new String[0];
		if (options != null) {
			features = options.split(",");
		}
		featureFlags = new SettingsParser(appContext, this.options).parse(features);
		eventQueue.setSettings(featureFlags);
	}

	/**
	 * Requires a started Session, whose timer runs every task scheduled here, and a sensorTask
	 * from beginSession. Logs use the file reader when isJavaLogFileAvailable is true and logcat
	 * otherwise. Recorders join the sensor task according to the settings, and a recorder missing
	 * its permission queues an event instead. Sensors and view scans run every second, the
	 * heartbeat every minute, the upload task once after five seconds, and screenshots every 250
	 * ms.
	 */
	private void installHooks() {
		logVerbose("Installing hooks");
		Timer timer = session.getTimer();
		if (timer == null) {
			logVerbose("Can't install hooks, there is no valid session");
			return;
		}

		// Crashes saved on disk are processed before the new hooks install, using a path built
		// from the files directory and this session's token.
		CrashHandler.processPendingCrashes(HookConfig.buildPath(sessionContext.getFilesPath(), session.getToken()),
				session.getToken());

		// install log reader
		if (featureFlags.isLogsEnabled()) {
			if (isJavaLogFileAvailable()) {
				logReader = new LogFileReader(logListener);
			} else {
				logReader = new LogcatReader(logListener);
			}
			logReader.start();
		}

		if (featureFlags.isGyroscopeEnabled()) {
			// log gyroscope events
			GyroscopeRecorder gyroscopeRecorder = new GyroscopeRecorder(eventQueue);
			sensorTask.addRecorder(gyroscopeRecorder);
		}

		if (featureFlags.isFramesEnabled()) {
			frameRecorder = new FrameRecorder(eventQueue);
			sensorTask.addRecorder(frameRecorder);
		}

		if (featureFlags.isProximityEnabled()) {
			ProximityRecorder proximityRecorder = new ProximityRecorder(eventQueue, appEnvironment.sensorManager);
			sensorTask.addRecorder(proximityRecorder);
		}

		if (featureFlags.isTelephonyEnabled()) {
			// Start a task to log carrier and network type
			if (hasPermission(appContext, Manifest.permission.READ_PHONE_STATE)) {
				TelephonyRecorder carrierRecorder = new TelephonyRecorder(eventQueue, appEnvironment.telephonyManager);
				sensorTask.addRecorder(carrierRecorder);
			} else {
				eventQueue.addEventOfType(10);
			}
		}

		refreshFeedbackController();

		if (featureFlags.isWifiEnabled()) {
			if (hasPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE)) {
				WifiRecorder wifiRecorder = new WifiRecorder(eventQueue, NetworkUtils.current());
				sensorTask.addRecorder(wifiRecorder);
			} else {
				eventQueue.addEventOfType(9);
			}
		}

		if (featureFlags.isTouchesEnabled()) {
			TouchRecorder touchRecorder = new TouchRecorder(eventQueue, sessionContext);
			sensorTask.addRecorder(touchRecorder);
		}

		// The memory and network recorders are added whatever the settings say.
		sensorTask.addRecorder(new MemoryRecorder(eventQueue));
		sensorTask.addRecorder(new NetworkRecorder(eventQueue, appEnvironment.connectivityManager));

		// run the sensor task every second
		timer.schedule(sensorTask, 0, 1000);

		// also start a ui view checker task as well
		timer.schedule(new ViewScanTask(), 0, 1000);

		// initialize heartbeat task
		heartbeatTask = new PausableTask(eventQueue);
		timer.schedule(heartbeatTask, 0, 60000);

		// schedule crash reporter to run after 5 seconds
		if (options.getBoolean("enableCrashReporter", true)) {
			timer.schedule(new UploadTask(this, sessionContext), 5000);
		}

		// prepare and start taking screenshots and report as images
		if (featureFlags.isScreenshotsEnabled()) {
			// Locked on session so stopSession cannot clear screenshotTask while it is being
			// replaced.
			synchronized (session) {
				if (screenshotTask != null) {
					screenshotTask.stop();
				}

				screenshotTask = new ScreenshotTask(eventQueue,
						featureFlags,
						sessionContext,
						lifecycleCallbacks,
						new ScreenshotTask.Listener() {
							@Override
							public void onNetworkUnavailable() {
								onDataNetworkUnavailable();
							}

							@Override
							public void onSlowScreenshot(long millis) {
								Log.d(LogTags.Constants, "Screenshot took " + millis + " Millis, ScreenshotTask is aborted!");
								// A slow screenshot cancels this TimerTask for the rest of the
								// session and queues a type 11 event.
								screenshotTask.cancel();
								eventQueue.addEventOfType(11);
							}

							@Override
							public void onScreenshotsSent(int count) {
								if (frameRecorder != null) {
									// Frames sent as screenshots are counted by the frame
									// recorder, and a successful send marks the data network as
									// available again.
									frameRecorder.addFrames(0, count);
								}

								onDataNetworkAvailable();
							}
						});
				screenshotTask.setEncryptor(encryptor);

				if (pendingScreenshotCallback != null) {
					screenshotTask.setCallback(pendingScreenshotCallback);
					pendingScreenshotCallback = null;
				}
				timer.schedule(screenshotTask, 0, 250);
			}
		}

		gestureMonitor.startTouches(appContext, eventQueue);
		gestureMonitor.startGestures(appContext, eventQueue);

		// flush pending activity record, if any
		if (isAudioRecordingEnabled() && pendingActivityRecord != null) {
			// A record prepared before audio was enabled starts here, now that the settings are
			// loaded.
			pendingActivityRecord.start();
		}

		scheduleSessionCap(timer);
	}

	/**
	 * A maximum length of -1 means no cap, matching isSessionRunning. Any previous timer is
	 * disarmed before a new one is scheduled on the session timer, and its expiry runs
	 * stopSession.
	 */
	private void scheduleSessionCap(Timer timer) {
		if (featureFlags.getMaxSessionLength() != -1) {
			// cancel any running task
			if (sessionTimeoutTask != null) {
				sessionTimeoutTask.disarm();
			}

			sessionTimeoutTask = new SessionLengthTimer(
					eventQueue, featureFlags, timer, sessionListeners, new SessionLengthTimer.ExpiryCallback() {
				@Override
				public void onExpired() {
					stopSession();
				}
			});
			sessionTimeoutTask.schedule();
		}
	}

	/**
	 * A null context counts as permission not granted.
	 */
	private boolean hasPermission(Context context, String permission) {
		if (context == null) {
			logVerbose("Can't check if " + permission + " exist, context is null");
			return false;
		}

		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only a running session toggles, so repeated calls in the same state do nothing. Recovery
	 * queues a type 15 event with data true and asks the queue to flush whatever waited.
	 */
	private void onDataNetworkAvailable() {
		if (sessionContext.isSessionRunning() && !session.isEnabled()) {
			session.setEnabled(true);

			Map<String, String> params = new HashMap<>(2);
			params.put("data", "true");
			Event event = new Event(15, params);
			eventQueue.addEvent(event);
			Log.d(LogTags.Constants, "Data network is available again");
			eventQueue.requestFlush();
		}
	}

	private void onDataNetworkUnavailable() {
		if (sessionContext.isSessionRunning() && session.isEnabled()) {
			session.setEnabled(false);

			Map<String, String> params = new HashMap<>(2);
			params.put("data", "false");
			Event event = new Event(15, params);
			eventQueue.addEvent(event);
			Log.d(LogTags.Constants, "Data network is unavailable");
		}
	}

	private static void logVerbose(String message) {
		Log.v(LogTags.Constants, message);
	}

	private static void logError(String message, Throwable e) {
		Log.e(LogTags.Constants, message, e);
	}

	private static boolean isJavaLogFileAvailable() {
		return new File("/dev/log/main").exists();
	}

	private String normalizeEndpoint(String s) {
		if (s.contains("http://")) {
			s = s.replace("http", "https");
		} else if (!s.contains("https")) {
			s = "https://" + s;
		}

		if (!s.endsWith("/")) {
			s = s + "/";
		}

		if (!s.contains("services")) {
			s = s + "services/";
		}
		return s;
	}

	public void maskText(String text) {
		maskingManager.addText(text);
	}

	public void addSecureView(View view) {
		maskingManager.addView(view);
	}

	/**
	 * Integer IDs added here are masked. onActivityResumed also adds a generated ID for each
	 * activity.
	 */
	public void addSecureViewId(Integer id) {
		maskingManager.addViewId(id);
	}


	/**
	 * Sends any uploads saved on disk through the current apiClient, then stops shake listening.
	 */
	public void onTerminate() {
		PendingUploads.flush(sessionContext.getFilesPath(), apiClient);

		// release feedback controller resources
		if (feedbackController != null) {
			feedbackController.stopListening();
		}
	}

	/**
	 * Sets up the token, lifecycle callbacks and services without starting a session, so the
	 * feedback form can open on its own. The controller built here is local and separate from
	 * feedbackController. Default settings are loaded only when none exist yet.
	 */
	public void startWithToken(Context context, String token, boolean shouldShowForm) {
		appToken = token;
		registerLifecycleCallbacks(context);
		appContext = context.getApplicationContext();
		appEnvironment = new SystemServices(appContext);
		FeedbackManager controller = createFeedbackController(appContext);
		PendingUploads.flush(sessionContext.getFilesPath(), apiClient);

		if (featureFlags == null) {
			// features are not loaded, reset to default values
			loadFeatures("");
		}

		// start showing feedback form, if necessary
		if (shouldShowForm) {
			controller.openFeedbackManually();
		}
	}

	/**
	 * Like startWithToken, but it keeps an existing appEnvironment and builds no feedback
	 * controller.
	 */
	public void initialize(Context context, String token) {
		appToken = token;
		registerLifecycleCallbacks(context);
		appContext = context.getApplicationContext();
		if (appEnvironment == null) {
			appEnvironment = new SystemServices(appContext);
		}
		PendingUploads.flush(sessionContext.getFilesPath(), apiClient);
	}

	public void addLogLine(String message) {
		logBuffer.add(message);
	}

	public boolean isSupported(Context context) {
		return environmentChecker.isSupported(context);
	}

	public void resetOptions() {
		options.reset();
	}

	public void commitOptions() {
		options.commit();
	}

	public void removeOption(String key) {
		options.remove(key);
	}

	public void addOption(String key) {
		options.add(key);
	}

	public void setOptionValue(String key, String value, float ratio) {
		options.setValue(key, value, ratio);
	}

	public void clearOptions() {
		options.clear();
	}

	public void setOptionKey(String key) {
		options.setKey(key);
	}

	public void discardOptions() {
		options.discard();
	}

	public void setDefaultOption(float ratio) {
		options.setDefault(ratio);
	}

	public void restoreOptions() {
		options.restore();
	}

	/**
	 * Runs a distribution check against the stored endpoint through a transport made just for it.
	 * endpointUrl and apiClient stay unchanged.
	 */
	public void startDistributionCheck(Context context, String appToken, DistributionStatusListener listener) {
		if (context == null) {
			Log.e(LogTags.Constants, "Context cannot be null");
			return;
		}
		this.appContext = context.getApplicationContext();
		this.appEnvironment = new SystemServices(appContext);

		String endpoint = fetchEndpoint(
				context,
				this.endpointUrl);

		DistributionChecker checker = new DistributionChecker(
				sessionContext,
				apiFactory.create(endpoint));
		checker.check(appToken, listener);
	}

	private LanviZa.LogEventFilter logEventFilter = null;

	public void setLogEventFilter(LanviZa.LogEventFilter filter) {
		this.logEventFilter = filter;
	}

	/**
	 * Queues a type 18 event only when the name differs from the last one, so repeated resumes of
	 * the same screen add nothing. The first call always queues.
	 */
	public void setCurrentActivityName(String name) {
		if (this.currentActivityName == null || !this.currentActivityName.equals(name)) {
			this.currentActivityName = name;

			Map<String, String> eventAttrs = new HashMap<>(2);
			eventAttrs.put("name", name);
			Event event = new Event(18, eventAttrs);
			eventQueue.addEvent(event);
		}
	}

	/**
	 * Instance fields initialize in textual order, so apiFactory and endpointUrl are already set
	 * when apiClient is created from them.
	 */
	private TransportFactory apiFactory = new TransportFactory();
	Transport apiClient = apiFactory.create(endpointUrl);

	/**
	 * apiClient keeps its old transport until the next start or setEndpoint.
	 */
	public void setApiFactory(TransportFactory factory) {
		this.apiFactory = factory;
	}

	public void setApiFactoryAndRefresh(TransportFactory factory) {
		this.apiFactory = factory;
		apiClient = apiFactory.create(endpointUrl);
	}

	public void start(Context context, String token) {
		startWithAttributes(context, token, null);
	}

	/**
	 * Refuses only when a session is running and no start is in flight, and stops if the INTERNET
	 * permission is missing. Attributes become options. The stored endpoint then replaces
	 * endpointUrl, and apiClient is rebuilt from it before the session begins.
	 */
	public void startWithAttributes(Context context, String token, Map<String, String> attributes) {
		if (sessionContext.isSessionRunning() && readyToStart) {
			logVerbose("Can't call begin, try calling LanviZa.stop() before");
			return;
		}

		// sanity check
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			Log.e(LogTags.Constants, "INTERNET permission is not granted, cannot use SDK");
			return;
		}

		// handle app-specific options, if any
		options.putAttributes(attributes);

		// only fetch endpoint when a session starts
		endpointUrl = fetchEndpoint(context, endpointUrl);

		// re-initialize api client with new endpoint
		apiClient = apiFactory.create(endpointUrl);

		appToken = token;

		registerLifecycleCallbacks(context);

		beginSession(context, null);
	}

	/**
	 * The timestamp is seconds since session start as a float, so 4500 ms after start gives 4.5.
	 * The send runs through a callback that only logs its result.
	 */
	public void sendFeedback(String comment) {
		// this is a user feedback, so attach to the current session
		long timestamp = System.currentTimeMillis();
		long elapsedMillis = timestamp - session.getStartTime();
		float seconds = elapsedMillis / 1000.0f;

		RequestParams request = new RequestParams(buildRequestParams());
		request.put("sessionToken", session.getToken());
		request.put("text", comment);
		request.put("timestamp", String.valueOf(seconds));

		apiClient.sendFeedback(request, new HttpClient() {
			@Override
			public void onSuccess(String responseData) {
				Log.v(LogTags.Constants, "Nice! Feedback sent " + responseData);
			}

			@Override
			public void onFailure(Throwable error, String responseData) {
				Log.e(LogTags.Constants, "Failed to send user feedback: " + responseData, error);
			}
		});

		PendingUploads.flush(sessionContext.getFilesPath(), apiClient);
	}

	/**
	 * Needs both settings and the LocationRecorder from beginSession; without them the location is
	 * dropped.
	 */
	public void onLocationChanged(Location location) {
		if (featureFlags != null && locationRecorder != null) {
			if (!featureFlags.isLocationEnabled()) {
				return;
			}
			locationRecorder.setLocation(location);
			locationRecorder.record();
		}
	}

	public void addAudioSample(AudioSample sample) {
		if (this.audioRecorder != null) {
			this.audioRecorder.addSample(sample);
		}
	}

	public void addMarker(String name) {
		Map<String, String> eventAttrs = new HashMap<>(1);
		eventAttrs.put("name", name);
		Event event = new Event(25, eventAttrs);
		eventQueue.addEvent(event);
	}

	public void setUserId(String uid) {
		userData.setUserId(uid);
	}

	public boolean hasUserAttribute(String key, String value) {
		return userData.setAttribute(key, value);
	}

	public void setUserAttributes(String key, Map<String, Object> value) {
		userData.setAttributes(key, value);
	}

	public String getSessionUrl() {
		return sessionContext.getSessionUrl();
	}

	/**
	 * A type 19 event is queued only for a running session, while stopSession runs either way.
	 */
	public void endSession() {
		if (sessionContext.isSessionRunning()) {
			eventQueue.addEventOfType(19);
		}
		stopSession();
	}

	/**
	 * Ignored without a running session. Times are in milliseconds. responseTime is endTime minus
	 * startTime, and the event timestamp is whole seconds since session start by integer division,
	 * so a request at 12500 ms in a session started at 10000 ms gets 2.
	 */
	public void addNetworkEvent(URI url, String method, int responseCode, long startTime, long endTime, long sentBytesLength, long receivedBytesLength, String error) {
		if (!sessionContext.isSessionRunning()) {
			Log.d(LogTags.Constants, "networkEvent can't be added, try to call LanviZa.begin() before");
			return;
		}

		// short version, skip body
		Map<String, String> eventAttrs = new HashMap<>(2);
		eventAttrs.put("errorCode", "-1");
		eventAttrs.put("errorMessage", error);
		eventAttrs.put("host", url.getHost());
		eventAttrs.put("method", method);
		eventAttrs.put("received", String.valueOf(receivedBytesLength));
		eventAttrs.put("responseCode", String.valueOf(responseCode));
		eventAttrs.put("responseTime", String.valueOf(endTime - startTime));
		eventAttrs.put("sent", String.valueOf(sentBytesLength));
		eventAttrs.put("url", url.toString());
		Event event = new Event(24, eventAttrs);
		event.setTimestamp((startTime - session.getStartTime()) / 1000);
		this.eventQueue.addEvent(event);
	}

	public void addException(final Throwable exception) {
		componentRegistry.addException(exception);
	}

	public void addCrashNote(final String message) {
		componentRegistry.addCrashNote(message);
	}

	void startSession(Context context) {
		beginSession(context, null);
	}

	/**
	 * Sends a start request unless one is already in flight. Buffered log lines, the previous URL
	 * and the current activity name are queued first. The crash handler follows the
	 * enableCrashReporter option. Services, the sensor task, the location recorder and the cached
	 * settings are rebuilt. The pending encryption setup runs just before the request, and the
	 * reply reaches handleStartResponse through serverCallback.
	 */
	void beginSession(Context context, String previousSessionUrl) {
		if (!readyToStart) {
			logVerbose("Can't call more than 1 startSession in parallel");
			return;
		}

		logVerbose("Using Sandpiper server endpoint: " + endpointUrl);
		readyToStart = false;

		logVerbose("Starting new session, " + this + ", previous session url = " + previousSessionUrl + ". " + "1.9.30");

		session.resetStartTime();

		logBuffer.flushTo(eventQueue);

		appContext = context.getApplicationContext();
		componentRegistry.onSessionStarting(appContext);

		if (previousSessionUrl != null) {
			// report previous session url, if there is any
			eventQueue.addEventWithData(18, "previousSessionUrl", previousSessionUrl);
		}

		// report activity name before starting session
		setCurrentActivityName(context.getClass().getName());

		// initialize crash reporter
		if (options.getBoolean("enableCrashReporter", true)) {
			// No session token exists yet, so the crash path is built without one. installHooks
			// later processes crashes saved under the token's path.
			CrashHandler.install(this, HookConfig.buildPath(sessionContext.getFilesPath(), null));
		} else {
			CrashHandler.uninstall();
		}
		crashReporter = new CrashReporter(apiClient, sessionContext.getFilesPath());
		crashReporter.init();

		PendingUploads.flush(sessionContext.getFilesPath(), apiClient);

		audioRecorder = new AudioRecorder(sessionContext);

		// gather environment info
		appEnvironment = new SystemServices(appContext);

		NetworkUtils.init(appEnvironment.connectivityManager, appEnvironment.wifiManager);

		// A fresh SensorTask each session, because stopSession cancels the old one and a cancelled
		// TimerTask cannot be scheduled again.
		sensorTask = new SensorTask();

		locationRecorder = new LocationRecorder(eventQueue, appEnvironment.locationManager);

		eventQueue.setStoragePath(sessionContext.getFilesPath());

		String currentSessionOptions = getCachedOptions(appContext);
		if (currentSessionOptions != null) {
			Log.d(LogTags.Constants, "Cached options was found '" + currentSessionOptions + "'");
		}
		loadFeatures(currentSessionOptions);

		refreshFeedbackController();

		requestBuilder = RequestBuilder.create(
				appContext,
				appToken,
				sessionContext,
				appEnvironment != null ? appEnvironment.packageManager : null,
				touchTracker != null ? touchTracker.getIds() : null);

		if (pendingSetupTask != null) {
			pendingSetupTask.run();
		}
		apiClient.startSession(requestBuilder.buildRequest(appContext, options, session, userData,
				environmentChecker, encryptor, false), serverCallback);
	}

	/**
	 * Pauses modules even when background recording is allowed, and resumeSessionServices stays
	 * blocked until resumeRecording is called.
	 */
	public void pauseRecording() {
		manuallyPaused = true;

		pauseModules();

		pauseSessionServices();
	}

	public void resumeRecording() {
		manuallyPaused = false;

		resumeSessionServices();
	}

	/**
	 * Runs one screenshot pass on the calling thread once screenshots are installed.
	 */
	public void captureScreenshot() {
		if (screenshotTask != null) {
			screenshotTask.run();
		}
	}

	public void addScreenshot(Bitmap image) {
		if (screenshotTask != null) {
			screenshotTask.addBitmap(image);
		}
	}

	/**
	 * Called before installHooks creates the task, the callback is kept and handed over later.
	 */
	public void setScreenshotCallback(Runnable runnable) {
		if (screenshotTask != null) {
			screenshotTask.setCallback(runnable);
		} else {
			// there's no screenshot task yet
			pendingScreenshotCallback = runnable;
		}
	}

	/**
	 * Builds the crash report inside a screenshot callback so one path serves both cases. With a
	 * running session the queue is flushed first. If screenshots are enabled, the report waits for
	 * the crash screenshot; otherwise it is sent at once with a null result. The timestamp is in
	 * whole seconds.
	 */
	@Override
	public void didCrash(final String message, final String stackTraceString) {
		final ScreenshotCallback callback = new ScreenshotCallback() {

			@Override
			public void onScreenshot(ScreenshotResult result) {
				Map<String, String> requestParams = buildRequestParams();
				requestParams.put("deviceData", sessionContext.getDeviceData().toString());
				requestParams.put("userId", sessionContext.getUserId());
				requestParams.put("sessionAttributes", sessionContext.getUserAttributes().toString());
				requestParams.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				requestParams.put("message", message);
				requestParams.put("stackTrace", stackTraceString);
				crashReporter.report(session.getToken(), requestParams);
				componentRegistry.onCrash(appContext, result);
			}
		};

		if (sessionContext.isSessionRunning()) {
			// make sure all data is correctly queued
			eventQueue.flushAll();
			if (featureFlags != null && featureFlags.isScreenshotsEnabled()) {
				ScreenshotTask.captureForCrash(sessionContext,
						lifecycleCallbacks,
						callback);
				return;
			}
		}
		callback.onScreenshot(null);
	}

	@Override
	public void didCrash(Thread t, Throwable e) {
		didCrash(e.getMessage(), StackTraces.format(e));
	}

	/**
	 * Accepts the same token again, but throws InvalidParameterException for a different one once
	 * a token is set. Before any session token exists, it fills in services and the crash reporter
	 * if they are missing. The crash handler is reinstalled in every case.
	 */
	public void updateAppToken(Context context, String token) {
		if (context == null) {
			throw new NullPointerException("Context cannot be null.");
		}
		if (token == null) {
			throw new NullPointerException("App token cannot be null.");
		}
		if (appToken != null && !token.equals(appToken)) {
			throw new InvalidParameterException("Given app token conflicts with previously provided one.");
		}
		appContext = context.getApplicationContext();
		appToken = token;

		// reinitialize dependencies
		if (session.getToken() == null) {
			// session has not started yet

			// reinitialize device data if necessary
			if (appEnvironment == null) {
				appEnvironment = new SystemServices(appContext);
			}

			// reinitialize crash reporter if necessary
			if (crashReporter == null) {
				crashReporter = new CrashReporter(apiClient, sessionContext.getFilesPath());
				crashReporter.init();
			}
		}

		// hook again to use new token
		CrashHandler.install(this, HookConfig.buildPath(sessionContext.getFilesPath(), null));
	}

	public void setFeedbackOptions(FeedbackOptions options) {
		this.feedbackOptions = options;
		if (feedbackController != null) {
			feedbackController.setOptions(feedbackOptions);
		}
	}

	public void setFeedbackVerifier(FeedbackVerifier verifier) {
		this.feedbackVerifier = verifier;
		if (feedbackController != null) {
			feedbackController.setVerifier(feedbackVerifier);
		}
	}

	/**
	 * Normalizes the address and rebuilds apiClient at once, so the next request goes to the new
	 * endpoint.
	 */
	public void setEndpoint(String serverEndpoint) {
		this.endpointUrl = normalizeEndpoint(serverEndpoint);
		this.apiClient = apiFactory.create(this.endpointUrl);
	}

	/**
	 * Passes through the same filters and encryption as captured logs, using the current time and
	 * level V. Failures are ignored.
	 */
	public void logEvent(String tag, String message) {
		try {
			logListener.onLogLine(System.currentTimeMillis(), "V", tag, message);
		} catch (Throwable e) {
			// ignore
		}
	}

	public void addFile(File file) {
		componentRegistry.addFile(file);
	}

	String fetchEndpoint(Context context, String rawDefaultEndpoint) {
		return SessionPreferences.getEndpoint(context, rawDefaultEndpoint);
	}

	void storeEndpoint(Context context, String endpointToken, String address) {
		SessionPreferences.saveEndpoint(context, endpointToken, address);
	}

	/**
	 * A listener already added is ignored, so each one is notified once per event.
	 */
	public void addSessionListener(SessionStateListener listener) {
		if (!sessionListeners.contains(listener)) {
			sessionListeners.add(listener);
		}
	}

	/**
	 * Works once per manager; a second call is logged and ignored. It generates a 32-byte AES key
	 * and a 16-byte IV, checks the RSA public key at once, and makes pendingSetupTask queue both
	 * values, base64-encoded and RSA-encrypted, as a type 16 event. The AES encryptor is set
	 * before the first run, so a failure inside the task can replace it with a DisabledEncryptor
	 * and queue a status event.
	 */
	public void setPublicKey(String publicKey) {
		if (encryptor != null) {
			String msg = "Cannot setPublicKey twice. Request ignored.";
			logEvent(LogTags.Constants, msg);
			Log.e(LogTags.Constants, msg);
			return;
		}

		RandomBytes randomBytes = new RandomBytes();
		final byte[] aesKey = randomBytes.generate(32);
		final byte[] aesIv = randomBytes.generate(16);

		try {
			// we need to fail fast, if given key is not a valid RSA Public key
			final RsaEncryptor rsa = new RsaEncryptor(publicKey);
			pendingSetupTask = new Runnable() {
				private int lastHash = 0;

				@Override
				public void run() {
					try {
						// Skips a resend when the current session has started and has the hashCode
						// recorded on the last send. A Session with a different hashCode gets the
						// key again.
						if (session.getStartTime() != 0 && lastHash == session.hashCode()) {
							// session has been started, no need to resend
							return;
						}
						lastHash = session.hashCode();

						// we have a valid key, encrypt symmetric key with it
						Map params = new HashMap<>(4);
						params.put("type", 28);
						params.put("version", 1);
						params.put("aesKey", rsa.encryptWithPublicKey(Base64.encodeToString(
								aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
						params.put("aesIv", rsa.encryptWithPublicKey(Base64.encodeToString(
								aesIv, Base64.NO_WRAP).getBytes("UTF-8")));
						eventQueue.addEvent(new Event(16, params));
					} catch (Exception e) {
						// report and stop all further data transfer
						String msg = "Could not initialize encryption. Public key is invalid. Please refer to documentation.";
						logEvent(LogTags.Constants, msg);
						Log.e(LogTags.Constants, msg);

						eventQueue.addEvent(new StatusEvent(29));
						encryptor = new DisabledEncryptor();
					}
				}
			};
			// we are ready to encrypt now, unless the key cannot be sent
			encryptor = new AesEncryptor(aesKey, aesIv, false);
			pendingSetupTask.run();
		} catch (Exception e) {
			// report and stop all further data transfer
			String msg = "Could not initialize encryption. Public key is invalid. Please refer to documentation.";
			logEvent(LogTags.Constants, msg);
			Log.e(LogTags.Constants, msg);

			eventQueue.addEvent(new StatusEvent(29));
			encryptor = new DisabledEncryptor();
		}
	}

	/**
	 * Removes the callbacks that registerLifecycleCallbacks registered. The tracker field is kept,
	 * so registerLifecycleCallbacks will not create or register it again.
	 */
	void unregisterLifecycleCallbacks() {
		if (appContext != null) {
			((Application) appContext.getApplicationContext())
					.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}
	}

	boolean isReadyToStart() {
		return readyToStart;
	}

	void closeFeedback() {
		if (feedbackController != null) {
			feedbackController.cancelFeedback();
		}
	}

	/**
	 * True only if every module that exists is active. With no modules at all, it returns true.
	 */
	boolean areServicesRunning() {
		boolean running = true;
		if (logReader != null) {
			running = logReader.isReading();
		}
		if (heartbeatTask != null) {
			running = running && !heartbeatTask.isPaused();
		}
		if (sensorTask != null) {
			running = running && sensorTask.isRunning();
		}

		synchronized (trackedViews) {
			for (ViewTracker.TrackedView view : trackedViews) {
				running = running && !view.isPaused();
			}
		}

		return running;
	}

	/**
	 * Guards against parallel start requests. beginSession and restartSession clear it, and
	 * serverCallback.onFinish or a failed start response sets it again.
	 */
	boolean readyToStart = true;

	/**
	 * Receives lifecycle events from ActivityLifecycleTracker and uses them to drive background
	 * handling, the feedback and update dialogs, per-activity audio recording and activity-name
	 * events.
	 */
	LifecycleListener activityCallbacks = new LifecycleListener() {

		@Override
		public void onBackground() {
			// A running session queues a type 4 event and asks for a flush before the modules
			// pause.
			if (sessionContext.isSessionRunning()) {
				eventQueue.addEventOfType(4);

				// make sure all data is correctly queued
				eventQueue.requestFlush();
			}
			onAppBackgrounded();
		}

		@Override
		public void onForeground(Context activity) {
			onAppForegrounded();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			componentRegistry.onActivityPaused(activity);

			if (feedbackController != null) {
				feedbackController.cancelFeedback();
			}

			// While an update is pending, its dialog is dismissed on pause and shown again on
			// resume.
			if (autoUpdateManager.hasPendingUpdate()) {
				autoUpdateManager.dismissDialog();
			}

			// make sure any existing recording activity is stopped
			AudioRecording.stopAll();
		}

		@Override
		public void onActivityResumed(Activity activity) {
			componentRegistry.onActivityResumed(activity);

			if (feedbackController != null) {
				feedbackController.refreshDialog();
			}

			if (autoUpdateManager.hasPendingUpdate()) {
				logVerbose("Recreating NewVersionDialog onActivityResumed");
				autoUpdateManager.showUpdateDialog(activity, !lifecycleCallbacks.isInForeground());
			}

			// Each resumed activity other than the feedback activity gets a new ID from IdCounter.
			// That ID is used both for its audio recording and as a masked view ID.
			if (!(activity instanceof ProvideFeedbackActivity)) {
				// check audio recording state and handle as necessary

				int activityHash = IdCounter.next();
				if (isAudioRecordingEnabled()) {
					AudioRecording.start(activity, activityHash);
				} else {
					// keep it until audio recording is enabled
					pendingActivityRecord = AudioRecording
							.prepare(activity, activityHash);
				}

				addSecureViewId(activityHash);
			}
		}

		@Override
		public void onActivityName(String activityName) {
			setCurrentActivityName(activityName);
		}
	};

	/**
	 * Live view of this manager's state for components and tasks. Each getter reads the fields
	 * when called, so it reflects replacements such as a new Session or new Settings.
	 */
	final SessionContext sessionContext = new SessionContext() {

		@Override
		public boolean isCrashHandlerInstalled() {
			return CrashHandler.isInstalled();
		}

		@Override
		public SessionPreferences getSessionInfo() {
			return sessionInfo;
		}

		@Override
		public Session getSession() {
			return session;
		}

		@Override
		public String getFilesPath() {
			// Needs appContext to be set. A null files directory yields null.
			File dir = appContext.getFilesDir();
			return dir == null ? null : dir.getAbsolutePath();
		}

		@Override
		public JSONObject getDeviceData() {
			return deviceDataProvider.collect(appContext);
		}

		@Override
		public boolean isSessionRunning() {
			// A session counts as running once started and while its elapsed time is under the
			// maximum length, where -1 means no limit. Example: with a maximum of 600000 and
			// 650000 elapsed, it counts as stopped even before stopSession runs. This reads
			// featureFlags, so settings must be loaded once a session has started.
			if (!getSession().isStarted()) {
				return false;
			}

			// check if max session length exceeded
			return featureFlags.getMaxSessionLength() == -1
					|| session.getElapsedTime() < featureFlags.getMaxSessionLength();
		}

		@Override
		public long getSessionStartTime() {
			return getSession().getStartTime();
		}

		@Override
		public String getSessionUrl() {
			return getSession().getLabel();
		}

		@Override
		public String getUserId() {
			return userData.getUserId();
		}

		@Override
		public String getCurrentActivityName() {
			return currentActivityName;
		}

		@Override
		public String getEndpointUrl() {
			return endpointUrl;
		}

		@Override
		public String getAppToken() {
			return appToken;
		}

		@Override
		public String getBuildType() {
			return "0";
		}

		@Override
		public String getVersionCode() {
			return String.valueOf(DeviceInfo.getVersionCode(appContext));
		}

		@Override
		public String getVersionName() {
			return DeviceInfo.getVersionName(appContext);
		}

		@Override
		public String getDeviceId() {
			String androidId = DeviceInfo.getAndroidId(appContext);
			return DeviceInfo.buildDeviceId(appEnvironment.packageManager, androidId);
		}

		@Override
		public String getAndroidId() {
			return DeviceInfo.getAndroidId(appContext);
		}

		@Override
		public String getStoredVersionCode() {
			int code = getAppVersionCode(appContext);
			return code > 0 ? String.valueOf(code) : null;
		}

		@Override
		public Settings getSettings() {
			return featureFlags;
		}

		@Override
		public TransportFactory getTransportFactory() {
			return apiFactory;
		}

		@Override
		public EventQueue getEventQueue() {
			return eventQueue;
		}

		@Override
		public Transport getTransport() {
			return apiClient;
		}

		@Override
		public ViewFilter getViewFilter() {
			return maskingManager;
		}

		@Override
		public JSONObject getUserAttributes() {
			return userData.getAttributes();
		}

		@Override
		public Encryptor getEncryptor() {
			return encryptor;
		}

		@Override
		public String getTesterEmail() {
			// the feedback form keeps the email it was last given
			return appContext.getSharedPreferences(SessionPreferences.PREFS_NAME, 0)
					.getString(ResponseKeys.TESTER_EMAIL, null);
		}
	};

	/**
	 * Receives the outcome of a start request. A reply goes to handleStartResponse. A connection
	 * failure switches the queue to offline mode and tells every component the endpoint is
	 * unreachable. onFinish frees the start guard.
	 */
	private HttpClient serverCallback = new HttpClient() {
		@Override
		public void onSuccess(String responseData) {
			handleStartResponse(responseData);
		}

		@Override
		public void onFailure(Throwable error, String responseData) {
			logVerbose("Could not connect to server endpoint " + endpointUrl + ", setting event queue to offline mode");
			eventQueue.addEventOfType(1);
			eventQueue.enableOfflineMode();

			// make sure all components registered are aware this is a bad endpoint
			componentRegistry.onEndpointUnreachable();
		}

		@Override
		public void onFinish() {
			readyToStart = true;
		}
	};

	/**
	 * Turns log lines into queued events. Each line passes, in order, the secure-ID check, the
	 * repeat filter, the app's optional filter and the session-start check. It is then timestamped
	 * relative to the session and queued, encrypted when an encryptor is set. Any exception drops
	 * the line.
	 */
	class LogLineListener implements LogListener {
		/**
		 * State for computeTimestamp: the last microsecond value seen and how many lines shared
		 * it.
		 */
		long lastTimestamp = 0;
		int duplicateTimeStampCount = 0;

		// filter out repeated sequential lines
		LineFilter lineFilter = new LineFilter();

		@Override
		public void onLogLine(long timestamp, String type, String tag, String message) {
			try {
				if (SECURE_VIEW_ID_KEY.equals(tag)) {
					// A non-numeric message throws here, and the catch below drops it.
					Integer id = Integer.valueOf(message);
					maskingManager.addViewId(id);
					return;
				}

				if (!lineFilter.accept(type, tag, message)) {
					return;
				}

				if (logEventFilter != null && !logEventFilter.accept(type, tag, message)) {
					return;
				}

				if (timestamp < sessionContext.getSessionStartTime() && sessionContext.isSessionRunning()) {
					// skip lines from before the session start
					return;
				}

				if (!sessionContext.isSessionRunning()) {
					// no session is running yet, use a zero timestamp
					timestamp = 0;
				}
				double adjustedTimestamp = computeTimestamp(timestamp, sessionContext.getSessionStartTime());

				// With an encryptor, the message is encrypted as UTF-8 bytes before queuing, while
				// the type and tag stay plain.
				if (encryptor != null) {
					eventQueue.addEvent(new EncryptedLogEvent(
							adjustedTimestamp, type, tag, encryptor.encrypt(message.getBytes("UTF-8"))));
				} else {
					eventQueue.addEvent(new LogEvent(adjustedTimestamp, type, tag, message));
				}
			} catch (Throwable ignored) {
			}
		}

		/**
		 * @param timestamp    log entry timestamp
		 * @param sessionStart session start timestamp
		 * @return current log timestamp in seconds
		 */
		double computeTimestamp(long timestamp, long sessionStart) {
			// Both values are milliseconds.
			// The difference is scaled by 1000 so equal timestamps can be nudged apart by single
			// units. For example, timestamp 5000 with start 2000 gives 3,000,000, which is
			// returned as 3.0 seconds.
			long microsFromSessionStart = (timestamp - sessionStart) * 1000;

			// it is possible to have lots of timestamps for the same time
			// order more than 1, increase their resolution accordingly
			if (lastTimestamp == microsFromSessionStart) {
				// Each repeat adds one more microsecond, so a second and third line at 3.0 s
				// become 3.000001 and 3.000002. lastTimestamp keeps the unshifted value, so the
				// next repeat is still detected.
				duplicateTimeStampCount++;
				microsFromSessionStart += duplicateTimeStampCount;
			} else {
				// reset the counter when timestamp changes
				duplicateTimeStampCount = 0;
				lastTimestamp = microsFromSessionStart;
			}
			return (microsFromSessionStart) / 1000000.0d;
		}

		/**
		 * When the file reader fails, a logcat reader replaces it under the session lock. When
		 * logcat itself fails, a type 3 event is queued and flushed, and no reader is restarted.
		 */
		@Override
		public void onLogReaderFailed() {
			// synchronized to avoid creating multiple logcat reader instances
			synchronized (session) {
				if (logReader instanceof LogFileReader) {
					// we cannot use log file reader, configure and start logcat reader
					if (session == null) {
						logVerbose("Don't start LogcatReader, there is no session!");
						return;
					}

					logVerbose("LogFileReader fail, start LogcatReader");

					// log file reader malfunctioned, prepare and start executing a backup logcat reader task
					logReader.shutdown();

					// The new reader reports to this same listener, so its lines share the
					// timestamp and filter state.
					logReader = new LogcatReader(this);
					logReader.start();
					logVerbose("Started a new log reader " + logReader);
				} else {
					eventQueue.addEventOfType(3);
					eventQueue.requestFlush();
				}
			}
		}
	}

	/**
	 * Runs every second on the session timer, rebuilding trackedViews from the current root views
	 * and installing a ViewTracker on each. A null result from ViewFinder leaves the previous list
	 * unchanged.
	 */
	private class ViewScanTask extends TimerTask {
		@Override
		public void run() {
			View[] currentActiveViews = ViewFinder.findRootViews();
			if (currentActiveViews == null) {
				return;
			}

			// The list is rebuilt from the current root views every scan, while the main thread
			// cannot pause or resume it. A new view is paused when the sensor task is missing or
			// paused.
			synchronized (trackedViews) {
				trackedViews.clear();
				for (View view : currentActiveViews) {
					ViewTracker.TrackedView tracked = ViewTracker.install(
							view, eventQueue, featureFlags, maskingManager);

					if (sensorTask == null || !sensorTask.isRunning()) {
						tracked.pause();
					}
					trackedViews.add(tracked);
				}
			}
		}
	}
}
