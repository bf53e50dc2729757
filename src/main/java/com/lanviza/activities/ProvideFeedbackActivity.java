package com.lanviza.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackVerifier;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.localization.Localizer;
import com.lanviza.localization.LocalizerFactory;
import com.lanviza.network.transport.Transport;
import com.lanviza.session.SessionPreferences;
import com.lanviza.utils.BundleStore;
import com.lanviza.utils.ResponseKeys;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * The feedback form. Its intent names the session data FeedbackManager kept in BundleStore; the
 * user writes the feedback and an email, and Send posts them with the screenshot and the
 * session's details to the server, then closes the form. The app's FeedbackVerifier, when set,
 * and the server's verify-email option check the input first.
 */
public class ProvideFeedbackActivity extends Activity {

    /**
     * True while the form is on screen.
     */
    public static volatile boolean resumed = false;

    /**
     * Kept by FeedbackManager in BundleStore under bundleId and removed by close.
     */
    private Map<String, Object> data;
    private Integer bundleId;
    private Localizer localizer;
    private EditText emailField;
    private EditText textField;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is -1 when the intent carries none. When BundleStore holds nothing under the id,
        // the form closes at once without building a layout.
        bundleId = getIntent().getIntExtra(ResponseKeys.BUNDLE_ID, -1);
        data = BundleStore.getInstance().get(bundleId);
        if (data == null) {
            finish();
            return;
        }
        localizer = LocalizerFactory.forContext(this);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at a density of 2.0 that is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(localizer.translate("Feedback"));
        title.setTextSize(20);
        form.addView(title);

        emailField = new EditText(this);
        emailField.setHint(localizer.translate("Email"));
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText((String) data.get(ResponseKeys.TESTER_EMAIL));
        form.addView(emailField);

        textField = new EditText(this);
        textField.setHint(localizer.translate("Your feedback"));
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textField.setMinLines(3);
        form.addView(textField);

        Bitmap screenshot = (Bitmap) data.get(ResponseKeys.SCREENSHOT);
        if (screenshot != null) {
            ImageView screenshotView = new ImageView(this);
            screenshotView.setImageBitmap(screenshot);
            screenshotView.setAdjustViewBounds(true);
            form.addView(screenshotView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        errorView = new TextView(this);
        errorView.setTextColor(Color.rgb(183, 28, 28));
        errorView.setVisibility(View.GONE);
        form.addView(errorView);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(localizer.translate("Cancel"));
        // Cancel also drops the session data from BundleStore.
        cancel.setOnClickListener(v -> close());
        buttons.addView(cancel);
        Button send = new Button(this);
        send.setText(localizer.translate("Send"));
        send.setOnClickListener(v -> send());
        buttons.addView(send);
        form.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Both fields are trimmed. On an error the message is shown and the form stays open with the
     * input kept.
     */
    private void send() {
        String email = emailField.getText().toString().trim();
        String text = textField.getText().toString().trim();
        String error = check(email, text);
        if (error != null) {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("sessionToken", (String) data.get(ResponseKeys.SESSION_ID));
        params.put("appToken", (String) data.get(ResponseKeys.APP_TOKEN));
        params.put("text", text);
        params.put("email", email);
        // String.valueOf writes "null" when the session time is missing, instead of leaving it
        // out.
        params.put("timestamp", String.valueOf(data.get(ResponseKeys.SESSION_TIME)));
        for (String key : new String[]{ResponseKeys.APP_TIME, ResponseKeys.USER_ID, ResponseKeys.SCREEN_NAME,
                ResponseKeys.DEVICE_ID, ResponseKeys.SDK_VERSION, ResponseKeys.APP_VERSION, ResponseKeys.BUILD_ID,
                ResponseKeys.PROJECT_ID, ResponseKeys.LOCALE, ResponseKeys.DEVICE_DETAILS, ResponseKeys.USER_ATTRIBUTES}) {
            Object value = data.get(key);
            // A missing key is put with a null value; any other value is sent as its toString.
            params.put(key, value != null ? value.toString() : null);
        }
        Bitmap screenshot = (Bitmap) data.get(ResponseKeys.SCREENSHOT);
        if (screenshot != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps the Base64 on
            // one line, with no line breaks in the parameter.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
            params.put("screenshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        ((Transport) data.get(ResponseKeys.TRANSPORT)).sendFeedback(params, new HttpClient());

        // The email is saved as soon as the send is issued, without waiting for the server. The
        // next form is prefilled with it.
        getSharedPreferences(SessionPreferences.PREFS_NAME, MODE_PRIVATE).edit()
                .putString(ResponseKeys.TESTER_EMAIL, email).apply();
        close();
    }

    /**
     * Why the input cannot be sent, or null.
     */
    private String check(String email, String text) {
        // The order of checks is: empty text, then the email format, but only when the server's
        // settings include verify-email, then the app's verifier. The first message found is
        // returned.
        if (text.isEmpty()) {
            return localizer.translate("Please write your feedback");
        }
        Collection<?> settings = (Collection<?>) data.get(ResponseKeys.FEEDBACK_SETTINGS);
        // Without the verify-email option, an empty or malformed email passes.
        if (settings != null && settings.contains(ResponseKeys.verifyEmailOption)
                && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return localizer.translate("Please enter a valid email address");
        }
        FeedbackVerifier verifier = (FeedbackVerifier) data.get(ResponseKeys.FEEDBACK_VERIFIER);
        return verifier != null ? verifier.verifyFeedback(email, text) : null;
    }

    /**
     * Shared by Cancel and Send; both drop the session data before closing.
     */
    private void close() {
        BundleStore.getInstance().remove(bundleId);
        finish();
    }
}
