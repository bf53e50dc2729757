package com.lanviza.session;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import com.lanviza.hooks.logs.LogFileReader;
import com.lanviza.hooks.logs.LogcatReader;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.standin.App;
import com.lanviza.utils.ViewTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a running session records, as it reaches the stand-in server: logs, touches, keys and
 * taps, sensors, network events, markers and activity names, user data, files and audio.
 */
public class RecordingTest extends HostTest {

    /**
     * A second activity, whose name the activity events must record.
     */
    public static class SecondActivity extends Activity {
    }

    @Test
    public void logLinesReachTheServerExceptRepeatedRefusedAndSecureIdLines() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("logcat"));
        // Lines added before the start are kept and sent with the session.
        manager.addLogLine("before the start");
        // Applies to logEvent and addLogLine alike.
        manager.setLogEventFilter((level, tag, message) -> !message.contains("password"));

        String token = startSession(activity);
        manager.logEvent("Shop", "opened");
        // A repeat of the same line is queued once.
        manager.logEvent("Shop", "opened");
        manager.logEvent("Shop", "password 1234");
        // This tag's message is a view id to hide, not a log line.
        manager.logEvent("lanviza-secure-viewid", "4242");
        manager.addLogLine("after the start");
        manager.addLogLine("password 5678");
        manager.logEvent("Shop", "closed");

        // no logcat program has lines for the reader here: it fails and says so (status 3)
        await(token, 16, "type", 3);
        await(token, 2, "message", "closed");
        assertNotNull(event(token, 2, "message", "before the start"));
        assertNotNull(event(token, 2, "message", "after the start"));
        assertEquals(1, of(token, 2).filter(e -> e.optString("message").equals("opened")).count());
        assertNull(event(token, 2, "message", "password 1234"));
        assertNull(event(token, 2, "message", "password 5678"));
        assertNull(event(token, 2, "message", "4242"));
        assertTrue(manager.sessionContext.getViewFilter().getHiddenViewIds().contains(4242));
    }

    @Test
    public void theLogcatReaderQueuesTheLinesTheLogcatProcessPrints() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("logcat"));
        // Dated five seconds ahead, so the line falls after the session's start.
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(System.currentTimeMillis() + 5000))
                + "  1234  1250 W Payments: card declined\n";
        File input = new File(System.getenv("LOGCAT_STANDIN_INPUT"));
        Files.write(input.toPath(), (line + line + "not a logcat line\n").getBytes("UTF-8"));
        try {
            String token = startSession(activity);

            await(token, 16, "type", 3);
            await(token, 2, "message", "card declined");
            JSONObject data = event(token, 2, "message", "card declined").getJSONObject("data");
            assertEquals("W", data.getString("level"));
            assertEquals("Payments", data.getString("tag"));
            assertEquals(1, of(token, 2).count());
        } finally {
            // Deleted so that later tests' readers find no lines.
            input.delete();
        }
    }

    @Test
    public void aFailingLogFileReaderFallsBackToLogcat() throws Exception {
        String token = startSession(serve(new App(APP_TOKEN)));
        // the JVM has no /dev/log/main to make the manager choose the file reader, so it is set
        Field logReader = SessionManager.class.getDeclaredField("logReader");
        logReader.setAccessible(true);
        LogFileReader fileReader = new LogFileReader(manager.logListener);
        logReader.set(manager, fileReader);
        fileReader.start();

        // The file reader fails and reports status 3. The manager then swaps in the logcat reader.
        await(token, 16, "type", 3);
        assertTrue(logReader.get(manager) instanceof LogcatReader);
    }

    @Test
    public void touchesKeysAndTapsOfTheWindowAreQueued() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("user-interactions,video-quality=medium,touches"));
        TextView pay = new TextView(activity);
        pay.setText("Pay");
        activity.setContentView(pay);
        String token = startSession(activity);
        // The tracker takes over the window's callback.
        waitFor("the tracker", () -> activity.getWindow().getCallback() instanceof ViewTracker);
        idle(0); // the tracker's gesture detector is made on the main looper

        // A short tap. Waiting out the double-tap timeout keeps it from pairing with the next tap.
        tap(activity, 100, 200, 50);
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
        // Held past the long-press timeout.
        tap(activity, 60, 60, ViewConfiguration.getLongPressTimeout() + 100);
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
        // Two taps 100 ms apart make a double tap.
        tap(activity, 80, 80, 30);
        idle(100);
        tap(activity, 80, 80, 30);
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
        key(activity, KeyEvent.KEYCODE_A);

        // Stored at half the touched point, so 100,200 gives 50,100.
        JSONObject touch = await(token, 3, "x", 50).getJSONObject("data");
        assertEquals(100, touch.getInt("y"));
        assertEquals(MotionEvent.ACTION_DOWN, touch.getInt("act"));
        await(token, 3, "kc", KeyEvent.KEYCODE_A);
        // Kind 1 carries the text of the touched view, Pay.
        assertEquals("Pay", await(token, 26, "kind", 1).getJSONObject("data").getString("label"));
        await(token, 26, "kind", 8);
        await(token, 26, "kind", 9);
        // the touch count of each second: four touches went down
        waitFor("four touches counted", () -> flushed(token, 35).mapToInt(e -> e.optInt("count")).sum() == 4);
    }

    @Test
    public void recordingPausedByTheAppQueuesNoTouchesOrKeys() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        String token = startSession(activity);
        waitFor("the tracker", () -> activity.getWindow().getCallback() instanceof ViewTracker);
        Thread.sleep(1100); // the view scan, once a second, finds the tracked window again

        // Input between pause and resume is dropped. B, sent after the resume, arrives.
        manager.pauseRecording();
        tap(activity, 10, 10, 20);
        key(activity, KeyEvent.KEYCODE_A);
        manager.resumeRecording();
        key(activity, KeyEvent.KEYCODE_B);

        await(token, 3, "kc", KeyEvent.KEYCODE_B);
        assertNull(event(token, 3, "kc", KeyEvent.KEYCODE_A));
        assertNull(event(token, 3, "x", 10));
    }

    @Test
    public void sensorsRecordWhatTheServerSwitchedOn() throws Exception {
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A reading of 3 under this range of 5 is expected as near.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(gyroscope);
        shadowOf(sensors).addSensor(proximity);
        // Telephony and wifi need these permissions. Without them they report a status instead, as
        // the next test shows.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        Activity activity = serve(new App(APP_TOKEN).options("gyroscope,proximity,phone-signal,wifi,gps,video,frames"));

        String token = startSession(activity);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{0.5f, 1.5f, 2.5f}).build(), gyroscope);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{3f}).build(), proximity);
        manager.onLocationChanged(location());

        await(token, 30, "y", 1.5);
        await(token, 32, "near", true);
        await(token, 38, "longitude", 9.25);
        // These types only need to show up at all.
        for (int type : new int[]{31, 33, 34, 36, 37}) {
            waitFor("event " + type, () -> flushed(token, type).count() > 0);
        }
        // Robolectric draws no frames, so the view root's report of a scroll is made here
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        // Dispatched again on each try, with 400 ms of the looper's clock between tries.
        waitFor("a scroll", () -> {
            try {
                scrolled.invoke(observer);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle(400);
            return flushed(token, 39).anyMatch(e -> e.optString("kind").equals("scroll"));
        });
    }

    @Test
    public void withoutTheirPermissionsTelephonyAndWifiReportAStatusAndLocationNeedsItsOption() throws Exception {
        String token = startSession(serve(new App(APP_TOKEN).options("phone-signal,wifi")));
        manager.onLocationChanged(location());

        // One status each for the telephony and wifi recorders, which lack their permissions.
        await(token, 16, "type", 10);
        await(token, 16, "type", 9);
        // a sensor run recorded the memory: the telephony and wifi recorders would have run too
        waitFor("event 36", () -> flushed(token, 36).count() > 0);
        // No phone or wifi events, and no location without the gps option.
        assertEquals(0, Stream.of(33, 34, 38).mapToLong(type -> of(token, type).count()).sum());
    }

    @Test
    public void networkEventsMarkersAndActivityNamesAreQueued() throws Exception {
        URI url = new URI("https://shop.example/cart");
        // Added before the start, so it is never sent, as the GET check below shows.
        manager.addNetworkEvent(url, "GET", 500, 0, 10, 1, 2, "before");
        String token = startSession(serve(new App(APP_TOKEN)));
        long start = manager.sessionContext.getSessionStartTime();
        // Times are relative to the start. 3000 ms after it gives timestamp 3, and 3250 - 3000
        // gives response time 250.
        manager.addNetworkEvent(url, "POST", 201, start + 3000, start + 3250, 120, 640, null);
        // Another activity comes and goes, then the first one resumes.
        Robolectric.buildActivity(SecondActivity.class).setup().pause().resume();
        activityController.pause().resume();
        manager.addMarker("checkout");

        await(token, 25, "name", "checkout");
        JSONObject network = event(token, 24, "method", "POST");
        assertEquals(3, network.getInt("timestamp"));
        assertEquals("250", network.getJSONObject("data").getString("responseTime"));
        assertEquals("shop.example", network.getJSONObject("data").getString("host"));
        assertNull(event(token, 24, "method", "GET"));
        // once per change: the start, the second activity and the return to the first
        assertEquals(3, of(token, 18).count());
        assertEquals(1, of(token, 18).filter(e -> e.optString("name").equals(SecondActivity.class.getName())).count());
    }

    @Test
    public void userDataReachesTheServerWithTheSession() throws Exception {
        manager.setUserId("user-7");
        String token = startSession(serve(new App(APP_TOKEN)));
        await(token, 40, "userId", "user-7");

        assertFalse(manager.hasUserAttribute("plan", null));
        assertTrue(manager.hasUserAttribute("plan", "pro"));
        manager.setUserAttributes("address", Collections.singletonMap("city", "Ulm"));

        // one report at the start and one for each change
        waitFor("the attributes", () -> flushed(token, 40).count() == 3);
        // The last report holds everything set so far.
        JSONObject user = of(token, 40).reduce((first, last) -> last).get();
        assertEquals("user-7", user.getString("userId"));
        assertEquals("pro", user.getJSONObject("attributes").getString("plan"));
        assertEquals("Ulm", user.getJSONObject("attributes").getJSONObject("address").getString("city"));
    }

    @Test
    public void filesAddedBeforeAndDuringTheSessionReachTheServer() throws Exception {
        // A file added before the start still reaches the server.
        File before = folder.newFile("before.txt");
        Files.write(before.toPath(), "early".getBytes(UTF_8));
        File during = folder.newFile("during.bin");
        // Bytes 0 and 255 must arrive unchanged.
        Files.write(during.toPath(), new byte[]{0, 1, 2, (byte) 255});
        manager.addFile(before);

        String token = startSession(serve(new App(APP_TOKEN)));
        manager.addFile(during);

        Path files = server.sessionDir(token).resolve("files");
        // read gives null until the file is written, and Arrays.equals against null is false.
        waitFor("the files", () -> Arrays.equals(read(files.resolve("before.txt")), "early".getBytes(UTF_8))
                && Arrays.equals(read(files.resolve("during.bin")), new byte[]{0, 1, 2, (byte) 255}));
    }

    @Test
    public void audioOfResumedActivitiesAndTheAppsSamplesReachTheServer() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger reads = new AtomicInteger();
        // Each read fills the whole buffer, so the microphone never runs dry.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                reads.incrementAndGet();
                return sizeInShorts;
            }
        });
        String token = startSession(serve(new App(APP_TOKEN).options("record-audio")));

        activityController.pause().resume();
        // a second read begins after the first piece went to the recorder
        waitFor("the microphone", () -> reads.get() >= 2);
        // the microphone's piece is sent when the activity pauses, five seconds of the app's at once
        activityController.pause();
        // Five seconds at 8000 Hz is 40000 samples.
        short[] samples = new short[8000 * 5];
        samples[0] = 0x0102;
        manager.addAudioSample(new AudioSample(samples, 8000, System.currentTimeMillis()));

        Path dir = server.sessionDir(token);
        waitFor("two pieces of audio",
                () -> json(dir.resolve("audio-1.json")) != null && json(dir.resolve("audio-2.json")) != null);
        JSONObject first = json(dir.resolve("audio-1.json"));
        JSONObject second = json(dir.resolve("audio-2.json"));
        // The two pieces may arrive in either order, so the sample rate tells them apart.
        JSONObject app = first.getString("sampleRate").equals("8000") ? first : second;
        assertEquals("16000", (app == first ? second : first).getString("sampleRate"));
        assertEquals("8000", app.getString("sampleRate"));
        // Two bytes per sample, low byte first. So 0x0102 becomes 0x02, 0x01, and 40000 samples
        // become 80000 bytes.
        byte[] pcm = Base64.decode(app.getString("samples"), Base64.DEFAULT);
        assertEquals(samples.length * 2, pcm.length);
        assertEquals(0x02, pcm[0]);
        assertEquals(0x01, pcm[1]);
    }

    /**
     * The file's bytes, or null while the server has not written it.
     */
    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The JSON file's object, or null while the server has not written it whole.
     */
    private static JSONObject json(Path file) {
        try {
            // A missing file gives null bytes, which makes the String constructor throw, and half
            // a file fails to parse. Both cases return null.
            return new JSONObject(new String(read(file), UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Location location() {
        Location location = new Location("gps");
        location.setLatitude(48.5);
        location.setLongitude(9.25);
        return location;
    }

    /**
     * As of(...), after asking the queue to send what it holds.
     */
    private Stream<JSONObject> flushed(String token, int type) {
        // The flush may land after the read, so callers poll inside waitFor.
        manager.eventQueue.requestFlush();
        return of(token, type);
    }

    /**
     * The first stored event as in event(...), once the queue's flushes brought it to the server.
     */
    private JSONObject await(String token, int type, String key, Object value) {
        waitFor("event " + type + " with " + key + " " + value, () -> {
            manager.eventQueue.requestFlush();
            return event(token, type, key, value) != null;
        });
        return event(token, type, key, value);
    }

    /**
     * Touches the window at the point for the given milliseconds of the main looper's clock.
     */
    private static void tap(Activity activity, float x, float y, long millis) {
        // Uses the main looper's clock, which idle moves forward, so the up time matches the time
        // held.
        long down = SystemClock.uptimeMillis();
        Window.Callback window = activity.getWindow().getCallback();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis);
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void key(Activity activity, int keyCode) {
        // Only the down event is sent.
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
