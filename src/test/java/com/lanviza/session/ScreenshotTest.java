package com.lanviza.session;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanviza.standin.App;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenshotTest extends HostTest {

    @Test
    public void aScreenshotHidesTheSecureViewAndPasswordsAndUndoesItsChanges() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("video"));
        PasswordField password = new PasswordField(activity,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PasswordField pin = new PasswordField(activity,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        View secure = new Swatch(activity, Color.RED);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(password, 300, 60);
        layout.addView(pin, 300, 60);
        layout.addView(new Swatch(activity, Color.BLUE), 200, 150);
        layout.addView(secure, 100, 100);
        activity.setContentView(layout);
        manager.addSecureView(secure);
        List<String> afterCapture = new ArrayList<>();
        // set before the session, so held until the screenshot task exists
        manager.setScreenshotCallback(() -> afterCapture.add(
                secure.getAlpha() + " " + password.getCurrentTextColor() + " " + pin.getCurrentTextColor()));

        String token = startSession(activity);
        waitFor("a screenshot", () -> Files.exists(server.sessionDir(token).resolve("screenshot-1.json")));

        Set<Integer> colours = colours(server.sessionDir(token).resolve("screenshot-1.png"));
        assertTrue(colours.contains(Color.BLUE));
        // Swatch draws nothing at alpha 0, so missing red means the secure view was drawn with its
        // alpha set to 0.
        assertFalse(colours.contains(Color.RED));
        // text is not rasterized here: the fields were drawn with their text transparent
        assertTrue(password.drawnColours.contains(Color.TRANSPARENT));
        assertTrue(pin.drawnColours.contains(Color.TRANSPARENT));
        // By the time the callback runs, alpha is back to 1.0 and both fields are green again.
        assertEquals("1.0 " + Color.GREEN + " " + Color.GREEN, afterCapture.get(0));
    }

    @Test
    public void theViewsAddedForSurfacesAndWebViewsAreRemovedAfterACapture() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("video"));
        LinearLayout layout = new LinearLayout(activity);
        SurfaceView surface = new SurfaceView(activity);
        layout.addView(surface, 50, 50);
        layout.addView(new GLSurfaceView(activity), 50, 50);
        layout.addView(new TextureView(activity), 50, 50);
        layout.addView(new WebView(activity), 50, 50);
        activity.setContentView(layout);
        List<String> afterCapture = new ArrayList<>();
        manager.setScreenshotCallback(() -> afterCapture.add(layout.getChildCount() + " " + surface.willNotDraw()));

        String token = startSession(activity);
        waitFor("a screenshot", () -> Files.exists(server.sessionDir(token).resolve("screenshot-1.json")));
        // Four children means every view added for the capture was taken out again, and the
        // SurfaceView must still report willNotDraw.
        assertEquals("4 true", afterCapture.get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the masks are drawn as rectangles
    public void everyElementThatAWebSelectorMatchesIsMaskedOnThePage() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("video"));
        Page page = showPage(activity, "#card", "#pin");
        page.boxes.put("#card", "[[10,10,50,30],[10,60,50,80]]");
        page.boxes.put("#pin", "[[100,100,140,120]]");

        String token = startSession(activity);
        // the masked capture is checked once more after 64 ms on the main looper's clock
        waitFor("a screenshot", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(64));
            return Files.exists(server.sessionDir(token).resolve("screenshot-1.json"));
        });

        BufferedImage image = ImageIO.read(server.sessionDir(token).resolve("screenshot-1.png").toFile());
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        // (30,20) is the centre of the first #card box, offset by where the page sits on screen;
        // the other two points are the centres of the second #card box and the #pin box.
        assertEquals(Color.BLACK, image.getRGB(at[0] + 30, at[1] + 20));
        assertEquals(Color.BLACK, image.getRGB(at[0] + 30, at[1] + 70));
        assertEquals(Color.BLACK, image.getRGB(at[0] + 120, at[1] + 110));
        // (120,20) lies in no box, so it keeps the page's blue fill.
        assertEquals(Color.BLUE, image.getRGB(at[0] + 120, at[1] + 20));
    }

    @Test
    public void aPageScriptThatFailsDropsTheScreenshotAndLetsThePageRunAgain() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("video"));
        Page page = showPage(activity, "#card");

        String token = startSession(activity);
        // #card has no boxes, so its masking script fails; the test then needs a further script
        // run with the timers resumed.
        waitFor("the page's timers to run again", () -> page.scripts.get() > 1 && !page.timersPaused);
        manager.eventQueue.requestFlush();
        // Leaves time for the flush to reach the server before checking for the absent event.
        idle(1500);
        // Unlike a capture slower than a second, a failed script must not send status 11.
        assertNull(event(token, 16, "type", 11));
    }

    @Test
    public void aCaptureSlowerThanASecondStopsTheScreenshots() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("video"));
        activity.setContentView(new View(activity) {
            boolean slow = true;

            @Override
            protected void onDraw(Canvas canvas) {
                if (slow) {
                    slow = false;
                    try {
                        // 1100 ms crosses the one-second limit; slow is cleared first, so only the
                        // first draw is slow.
                        Thread.sleep(1100);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
        String token = startSession(activity);
        waitFor("the slow screenshot", () -> Files.exists(server.sessionDir(token).resolve("screenshot-1.json")));
        manager.eventQueue.requestFlush();
        waitFor("status 11", () -> event(token, 16, "type", 11) != null);

        // later captures would be fast
        idle(700);
        assertFalse(Files.exists(server.sessionDir(token).resolve("screenshot-2.json")));
    }

    @Test
    public void aFailedSendMarksTheDataNetworkDownOnceUntilASendSucceeds() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("video"));
        String token = startSession(activity);
        int port = server.port();
        server.stop();
        waitFor("a failed send", () -> !manager.sessionContext.getSession().isEnabled());
        idle(600); // more sends fail meanwhile
        server.start(port);

        waitFor("the network back", () -> event(token, 15, "data", "true") != null);
        // Exactly one "false" event, though several sends failed while the server was down.
        assertEquals(1, events(token).stream().filter(e -> e.optInt("type") == 15
                && "false".equals(e.optJSONObject("data").optString("data"))).count());
    }

    @Test
    public void withAPublicKeyTheKeyIsSentOnceAndLogsAndScreenshotsLeaveEncrypted() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("video"));
        KeyPair keys = rsaKeys();
        manager.setPublicKey(pem(keys));
        // refused: a second key would not match data already encrypted
        manager.setPublicKey(pem(rsaKeys()));
        // Logged before the session starts, yet it must still leave encrypted; the wait below
        // expects both log lines.
        manager.addLogLine("secret before start");
        String token = startSession(activity);
        manager.logEvent("checkout", "card 4242");
        manager.addLogLine("secret after start");
        manager.eventQueue.requestFlush();

        waitFor("the log lines", () -> event(token, 2, "tag", "checkout") != null
                && of(token, 2).filter(data -> data.optString("tag").equals("log")).count() == 2);
        waitFor("a screenshot", () -> Files.exists(server.sessionDir(token).resolve("screenshot-1.json")));
        List<JSONObject> keyEvents = new ArrayList<>();
        for (JSONObject e : events(token)) {
            if (e.optInt("type") == 16 && e.getJSONObject("data").optInt("type") == 28) {
                keyEvents.add(e.getJSONObject("data"));
            }
        }
        // Only one key event, despite the refused second key and several uploads.
        assertEquals(1, keyEvents.size());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key and IV come in the key event, each RSA-wrapped on its own.
        aes.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(unwrap(keys.getPrivate(), keyEvents.get(0).getString("aesKey")), "AES"),
                new IvParameterSpec(unwrap(keys.getPrivate(), keyEvents.get(0).getString("aesIv"))));
        String message = event(token, 2, "tag", "checkout").getJSONObject("data").getString("message");
        assertEquals("card 4242", new String(aes.doFinal(Base64.getDecoder().decode(message)), "UTF-8"));
        for (JSONObject data : of(token, 2).filter(data -> data.optString("tag").equals("log")).collect(Collectors.toList())) {
            assertTrue(data.toString(), data.optBoolean("encrypted"));
            String line = new String(aes.doFinal(Base64.getDecoder().decode(data.getString("message"))), "UTF-8");
            assertTrue(line, line.startsWith("secret "));
        }
        byte[] image = aes.doFinal(Files.readAllBytes(server.sessionDir(token).resolve("screenshot-1.bin")));
        // Every PNG starts with the bytes 0x89 'P' 'N' 'G', so a correct decryption shows here.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(image, 4));
    }

    @Test
    public void anInvalidKeyIsReportedAndNothingLeavesInPlainText() throws Exception {
        assertRefusedAndNothingLeavesInPlainText("not a key");
    }

    @Test
    public void aKeyTooShortToWrapTheSessionKeyIsReportedAndNothingLeavesInPlainText() throws Exception {
        // Two 128-bit primes give a modulus of about 256 bits, 32 bytes; it is a valid RSA key,
        // but PKCS#1 v1.5 padding takes 11 of those bytes and leaves at most 21 to wrap.
        BigInteger modulus = BigInteger.probablePrime(128, new SecureRandom()).multiply(BigInteger.probablePrime(128, new SecureRandom()));
        PublicKey small = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
        assertRefusedAndNothingLeavesInPlainText(Base64.getEncoder().encodeToString(small.getEncoded()));
    }

    private void assertRefusedAndNothingLeavesInPlainText(String publicKey) throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        manager.setPublicKey(publicKey);
        String token = startSession(activity);
        manager.logEvent("checkout", "card 4242");
        manager.eventQueue.requestFlush();

        waitFor("the log line", () -> event(token, 2, "tag", "checkout") != null);
        // The bad key is reported as type 29 under event 16.
        assertNotNull(event(token, 16, "type", 29));
        // The message leaves empty, not in plain text.
        assertEquals("", event(token, 2, "tag", "checkout").getJSONObject("data").getString("message"));
    }

    /** Shows a 200 by 200 page in the activity, with the selectors masked. */
    private Page showPage(Activity activity, String... selectors) {
        Page page = new Page(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(page, 200, 200);
        activity.setContentView(layout);
        for (String selector : selectors) {
            manager.maskText(selector);
        }
        return page;
    }

    private static void idle(long millis) {
        // Counted on the wall clock, unlike idleFor on the looper's clock; it ends once strictly
        // more than millis have passed.
        long end = System.currentTimeMillis() + millis;
        waitFor("the time to pass", () -> System.currentTimeMillis() > end);
    }

    private static Set<Integer> colours(Path png) throws Exception {
        BufferedImage image = ImageIO.read(png.toFile());
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB returns ARGB ints in the same layout as Android's Color ints, so the set
                // can be checked against Color.BLUE directly.
                colours.add(image.getRGB(x, y));
            }
        }
        return colours;
    }

    private static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048 bits leaves plenty of room under PKCS#1 padding for the wrapped key parts.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(KeyPair keys) {
        // The MIME encoder breaks lines at 76 characters, giving a PEM-shaped key; the short-key
        // test passes bare Base64 DER instead.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /** A key part: RSA-wrapped Base64, unwrapped. */
    private static byte[] unwrap(PrivateKey key, String wrapped) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        // The RSA payload is itself Base64, so the value is decoded twice.
        return Base64.getDecoder().decode(rsa.doFinal(Base64.getDecoder().decode(wrapped)));
    }

    /**
     * A view of one colour that draws nothing at alpha 0, as a device's layer would; Robolectric's
     * software canvas has no layer alpha.
     */
    static class Swatch extends View {
        final Paint paint = new Paint();

        Swatch(Context context, int colour) {
            super(context);
            paint.setColor(colour);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (getAlpha() > 0) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        }
    }

    /**
     * A WebView whose page answers the masking scripts: the boxes, in CSS pixels, of the elements
     * each selector matches, with no change to the page since the observer was installed. A
     * selector it does not know fails, as a script error does.
     */
    static class Page extends WebView {
        final Map<String, String> boxes = new HashMap<>();
        final AtomicInteger scripts = new AtomicInteger();
        volatile boolean timersPaused;

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.incrementAndGet();
            // A masking script whose selector is not in boxes gets "null", the failing case; a
            // script with no querySelectorAll gets "undefined".
            String answer = script.contains("querySelectorAll") ? "null" : "undefined";
            for (Map.Entry<String, String> selector : boxes.entrySet()) {
                if (script.contains("querySelectorAll('" + selector.getKey() + "')")) {
                    // If two known selectors appear in one script, the later entry's answer wins;
                    // the box list always follows a leading [0].
                    answer = "[[0]," + selector.getValue() + "]";
                }
            }
            String result = answer;
            // Posted so the result arrives on a later looper pass, as a real page's would, never
            // inside the call.
            post(() -> callback.onReceiveValue(result));
        }

        @Override
        public void postVisualStateCallback(long requestId, VisualStateCallback callback) {
            // Posted so completion comes asynchronously, after the current pass.
            post(() -> callback.onComplete(requestId));
        }

        @Override
        public void pauseTimers() {
            timersPaused = true;
        }

        @Override
        public void resumeTimers() {
            timersPaused = false;
        }

        // Robolectric's stand-in for the page engine neither measures nor places the view
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The measured size comes straight from the specs, so showPage's 200 by 200 holds.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Bounds are set by hand so getLocationOnScreen and getWidth match the given layout.
            setLeft(left);
            setTop(top);
            setRight(right);
            setBottom(bottom);
        }

        @Override
        public float getScale() {
            // Scale 1 makes CSS pixels equal view pixels, so the #card box [10,10,50,30] covers
            // view pixels 10 to 50 across and 10 to 30 down, and its centre is (30,20).
            return 1;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // An unmasked point reads as blue.
            canvas.drawColor(Color.BLUE);
        }
    }

    /** A password field with green text that notes the text colour it is drawn with. */
    static class PasswordField extends EditText {
        final List<Integer> drawnColours = new ArrayList<>();

        PasswordField(Context context, int inputType) {
            super(context);
            setInputType(inputType);
            setText("1234");
            setTextColor(Color.GREEN);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Noted before drawing, so a colour changed for the capture is caught.
            drawnColours.add(getCurrentTextColor());
            super.onDraw(canvas);
        }
    }
}
