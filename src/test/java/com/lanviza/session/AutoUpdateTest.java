package com.lanviza.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.DistributionStatusListener;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.standin.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A newer version offered at the session start (code 101), and the distribution check.
 */
public class AutoUpdateTest extends HostTest {

    /**
     * Sent as the x-auto-update-setflags attribute. The installer's intent must carry exactly
     * these flags.
     */
    private static final int INSTALL_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void yesDownloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        // The offer comes with a failed start, which startOffered waits for as the listener's
        // "failed".
        Activity activity = startOffered(new App(APP_TOKEN),
                Collections.singletonMap("x-auto-update-setflags", String.valueOf(INSTALL_FLAGS)));

        click(offer(), AlertDialog.BUTTON_POSITIVE);
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());
        // Robolectric only records the started intent, so the updater is built from it here.
        AutoUpdateActivity updater = Robolectric.buildActivity(AutoUpdateActivity.class, update).setup().get();

        // The download runs off the main thread, and waitFor runs the looper until its result
        // arrives.
        waitFor("the installer", () -> shadowOf(updater).peekNextStartedActivity() != null);
        Intent installer = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(INSTALL_FLAGS, installer.getFlags());
        // The installer gets the downloaded file, which holds what the server served for version
        // 2.0, code 2.
        assertEquals("Stand-in APK of app-token (app-token), version 2.0 (code 2)\n",
                Files.readString(Paths.get(installer.getData().getPath())));
        String upgradeUrl = "https://127.0.0.1:" + server.port() + "/apps/" + APP_TOKEN;
        // Later calls may follow, so only the first four are checked.
        assertEquals(Arrays.asList("failed", "autoUpdate " + upgradeUrl, "downloadStarted", "downloadCompleted"),
                listener.calls.subList(0, 4));
    }

    @Test
    public void theOfferFollowsTheActivityAndNoRestartsTheSessionWithoutIt() throws Exception {
        startOffered(new App(APP_TOKEN), null);
        AlertDialog offer = offer();

        // Pausing dismisses the offer. Resuming shows a new dialog rather than the old one.
        activityController.pause();
        assertFalse(offer.isShowing());
        activityController.resume();
        AlertDialog again = offer();
        assertNotSame(offer, again);
        click(again, AlertDialog.BUTTON_NEGATIVE);

        // Declining gives result 2 in the restarted session.
        assertRestartedWith(2);
        assertTrue(listener.has("autoUpdateDismissed"));
    }

    @Test
    public void anOfferWithoutADownloadRestartsTheSessionWithoutIt() throws Exception {
        startOffered(new App(APP_TOKEN).download(false), null);

        assertRestartedWith(7);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(listener.has("downloadFailed"));
    }

    @Test
    public void aFailedDownloadOpensTheDownloadInTheBrowser() throws Exception {
        App app = new App(APP_TOKEN);
        Activity activity = startOffered(app, null);
        click(offer(), AlertDialog.BUTTON_POSITIVE);
        Intent update = shadowOf(activity).getNextStartedActivity();

        // The offer still names the download, but fetching it now fails.
        app.download(false); // the server no longer has the file
        Robolectric.buildActivity(AutoUpdateActivity.class, update).setup();

        // The browser is started from the app's activity, not from the updater.
        waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(update.getStringExtra("downloadUrl"), browser.getDataString());
    }

    @Test
    public void theDistributionCheckHandsTheServersAnswerToTheListener() throws Exception {
        serve(new App(APP_TOKEN).status("beta"));

        Distribution answer = check(APP_TOKEN);

        assertNull(answer.failure);
        assertEquals("beta", answer.status.get("distributionStatus"));
    }

    @Test
    public void anUnknownTokenOrAnUnreachableServerFailsTheDistributionCheck() throws Exception {
        serve(new App(APP_TOKEN));

        Distribution unknown = check("unknown-token");
        // The server is stopped between the checks, so the first meets a running server and the
        // second none.
        server.stop();
        Distribution unreachable = check(APP_TOKEN);

        assertNotNull(unknown.failure);
        assertNull(unknown.status);
        assertNotNull(unreachable.failure);
        assertNull(unreachable.status);
    }

    /**
     * Serves the app, which offers version 2.0, and starts the session in the activity's onCreate,
     * as an app does; the activity then comes to the front.
     */
    private Activity startOffered(App app, Map<String, String> attributes) throws Exception {
        // Offers version 2.0 with code 2, matching the APK text checked above.
        server.addApp(app.latest(2, "2.0"));
        server.start(0);
        manager.setEndpoint("127.0.0.1:" + server.port());
        // Only created, so the session starts as in onCreate, before start and resume.
        activityController = Robolectric.buildActivity(Activity.class).create();
        manager.startWithAttributes(activityController.get(), APP_TOKEN, attributes);
        activityController.start().resume();
        waitFor("the offer", () -> listener.has("failed"));
        return activityController.get();
    }

    private static AlertDialog offer() {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer != null && offer.isShowing());
        return offer;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the session the library starts once the offer is over, and for the offer's
     * result (event 16, status 17) in it.
     */
    private void assertRestartedWith(int result) {
        waitFor("the session without the update", () -> listener.has("started"));
        // The offered start made no session, so the first one on the server is the restart.
        String token = server.sessions().get(0);
        // The result is only queued until a flush sends it.
        manager.eventQueue.requestFlush();
        waitFor("the offer's result", () -> event(token, 16, "type", 17) != null);
        assertEquals(result, event(token, 16, "type", 17).optJSONObject("data").optInt("result"));
    }

    private Distribution check(String appToken) {
        Distribution answer = new Distribution();
        manager.startDistributionCheck(application, appToken, answer);
        waitFor("the distribution check", () -> answer.status != null || answer.failure != null);
        return answer;
    }

    private static class Distribution implements DistributionStatusListener {
        /**
         * Set from the library's thread while the test polls them.
         */
        volatile Map<String, String> status;
        volatile String failure;

        @Override
        public void onDistributionStatus(Map<String, String> status) {
            this.status = status;
        }

        @Override
        public void onDistributionFailure(String reason) {
            failure = reason;
        }
    }
}
