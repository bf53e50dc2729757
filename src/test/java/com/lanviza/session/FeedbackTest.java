package com.lanviza.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.standin.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feedback: a shake prompts for it, the form sends it, and sendFeedback sends a comment.
 */
public class FeedbackTest extends HostTest {

    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    /**
     * When the last shake was sent, used to space out the next one.
     */
    private long lastShake;
    private ActivityController<ProvideFeedbackActivity> form;

    @Before
    public void addAccelerometer() {
        // The library's shake detection needs an accelerometer, so one is added here.
        sensors = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    @After
    public void closeForm() {
        // Null in tests that open no form.
        if (form != null) {
            form.pause().stop().destroy();
        }
    }

    @Test
    public void aShakeLeadsThroughThePromptToTheFormWhichSendsTheFeedback() throws Exception {
        // The shake option turns on the prompt.
        Activity activity = serve(new App(APP_TOKEN).options("shake"));
        String token = startSession(activity);

        click(shakeForPrompt(), AlertDialog.BUTTON_POSITIVE);
        openForm(shadowOf(activity).getNextStartedActivity());
        send("tester@example.com", "The button is too small");

        // Sending closes the form.
        assertTrue(form.get().isFinishing());
        JSONObject sent = feedback(server.sessionDir(token));
        assertEquals("The button is too small", sent.getString("text"));
        assertEquals("tester@example.com", sent.getString("email"));
        // A screenshot goes with the feedback.
        assertTrue(Files.exists(server.sessionDir(token).resolve("feedback-1.png")));
    }

    @Test
    public void sendFeedbackSendsTheCommentWithTheSessionAndTheTimeSinceItsStart() throws Exception {
        String token = startSession(serve(new App(APP_TOKEN)));

        long sentAt = System.currentTimeMillis();
        manager.sendFeedback("Great app");

        JSONObject sent = feedback(server.sessionDir(token));
        assertEquals("Great app", sent.getString("text"));
        assertEquals(token, sent.getString("sessionToken"));
        JSONObject start = new JSONObject(Files.readString(server.sessionDir(token).resolve("start.json")));
        // Seconds since the session start, within 0.1. For example, sent at 4500 ms after a start
        // at 1000 ms gives 3.5.
        assertEquals((sentAt - start.getLong("sessionStartTime")) / 1000.0, sent.getDouble("timestamp"), 0.1);
    }

    @Test
    public void thePromptFollowsTheActivityAndShowsNoMoreThanAllowed() throws Exception {
        // Only one prompt is allowed. Showing it again after a pause still counts as that one
        // prompt.
        startSession(serve(new App(APP_TOKEN).options("shake,max-shakes-allowed=1")));

        AlertDialog prompt = shakeForPrompt();
        activityController.pause();
        assertFalse(prompt.isShowing());
        activityController.resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != prompt && again.isShowing());
        click(again, AlertDialog.BUTTON_NEGATIVE);

        shake();
        // No new dialog appears, because the second shake is past the limit.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theFormWithoutASessionSendsOnlyWhatTheVerifierAccepts() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        // The verifier returns the error to show, or null to accept. Texts under 10 characters get
        // the error.
        manager.setFeedbackVerifier((email, text) -> text.length() < 10 ? "Tell us more" : null);

        // true asks for the form without a session.
        manager.startWithToken(activity, APP_TOKEN, true);
        waitFor("the form", () -> shadowOf(activity).peekNextStartedActivity() != null);
        openForm(shadowOf(activity).getNextStartedActivity());
        TextView error = send("", "Bad");
        assertEquals("Tell us more", error.getText().toString());
        // A refused text leaves the form open for another try.
        assertFalse(form.get().isFinishing());
        send("", "The checkout button does nothing");

        // Without a session the server stores the feedback under "app-" followed by the app token.
        Path dir = server.sessionDir("app-" + APP_TOKEN);
        assertEquals("The checkout button does nothing", feedback(dir).getString("text"));
        // Only the accepted text was sent.
        assertFalse(Files.exists(dir.resolve("feedback-2.json")));
    }

    @Test
    public void withoutTheFormInTheManifestAskingForFeedbackDoesNothing() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        // Acts as if the app's manifest did not declare the form.
        shadowOf(application.getPackageManager()).removeActivity(new ComponentName(application, ProvideFeedbackActivity.class));

        manager.startWithToken(activity, APP_TOKEN, true);

        // Runs anything posted, so a started activity would show here.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void yesOpensTheBrowserWithTheSessionWhenOptionsNameOne() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("shake"));
        // With a browser URL set, yes opens that page instead of the form.
        manager.setFeedbackOptions(new FeedbackOptions.Builder().setBrowserUrl("https://feedback.example/new").build());
        startSession(activity);

        click(shakeForPrompt(), AlertDialog.BUTTON_POSITIVE);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("feedback.example", page.getHost());
        // The page gets the same session URL the listener heard.
        assertEquals(listener.sessionUrl, page.getQueryParameter("sessionUrl"));
        assertEquals("android", page.getQueryParameter("platform"));
    }

    /**
     * Shakes the device: a strong acceleration, over half a second after the last shake (closer
     * ones count as the same shake).
     */
    private void shake() throws InterruptedException {
        // 600 ms keeps shakes more than the half second apart that makes them count as separate.
        Thread.sleep(Math.max(0, lastShake + 600 - System.currentTimeMillis()));
        lastShake = System.currentTimeMillis();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{30, 30, 30}).setTimestamp(System.nanoTime()).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog shakeForPrompt() throws InterruptedException {
        // The prompt is recognised as a new latest dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shake();
        waitFor("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        return prompt;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openForm(Intent intent) {
        assertNotNull("the form's intent", intent);
        form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
    }

    /**
     * Types the email and the text into the open form, presses Send and returns the form's error
     * line.
     */
    private TextView send(String email, String text) {
        List<View> views = new ArrayList<>();
        collect(form.get().findViewById(android.R.id.content), views);
        List<EditText> fields = new ArrayList<>();
        TextView error = null;
        // Views come in tree order, so both fields must come before Send. The first field takes
        // the email and the second the text.
        for (View view : views) {
            if (view instanceof EditText) {
                fields.add((EditText) view);
            } else if (view instanceof Button && "Send".contentEquals(((Button) view).getText())) {
                fields.get(0).setText(email);
                fields.get(1).setText(text);
                view.performClick();
            } else if (view instanceof TextView && !(view instanceof Button)) {
                error = (TextView) view;
            }
        }
        return error;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * The first feedback the server stored in the folder, once it is there.
     */
    private static JSONObject feedback(Path dir) {
        Path file = dir.resolve("feedback-1.json");
        // An array, because the lambda cannot assign a local variable.
        JSONObject[] sent = new JSONObject[1];
        waitFor("the feedback on the server", () -> {
            try {
                sent[0] = new JSONObject(Files.readString(file));
                return true;
            } catch (Exception e) {
                // The file is missing or half written, so the check tries again.
                return false;
            }
        });
        return sent[0];
    }
}
