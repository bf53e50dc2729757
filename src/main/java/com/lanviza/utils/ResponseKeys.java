/*
 * Collects the SDK's string constants: intent extra and bundle names, request, response and
 * preference keys, option and metric names, thread names and log text. Many values are written as
 * rot13 text, which the private rot13 helper turns back while the class is initialized, so at run
 * time their letters differ from the literals in the source. The other values are plain literals.
 * firstLine is a separate helper that cuts a string at its first newline. Every field is static
 * final, so nothing changes once initialization finishes.
 */
package com.lanviza.utils;

/**
 * Has only static members. Nothing here needs an instance.
 */
public class ResponseKeys {

    /**
     * Computed through rot13 during class initialization, like every rot13 field below. Fields are
     * initialized in the order they appear, but rot13 reads no fields, so its position relative to
     * its callers does not matter.
     */
    private static final String decodedText = rot13("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");

    /**
     * Shifts each ASCII letter 13 places within its own case, wrapping around the alphabet, and
     * copies every other character unchanged, so applying it twice returns the input. Example:
     * "Ab.z" becomes "No.m", because 'A'+13 is 'N', 'b'+13 is 'o', '.' is untouched and 'z'-13 is
     * 'm'.
     */
    private static String rot13(String text) {
        // The output always has exactly as many characters as the input, so this capacity never
        // needs to grow.
        StringBuilder result = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {
            char c;
            // Letters in the first half of either alphabet move forward 13. The assignment to c
            // happens inside the first test, so every later test sees the current character.
            if (((c = text.charAt(i)) >= 'a' && c <= 'm') ||
                    (c >= 'A' && c <= 'M'))
                c += 13;
            else if ((c >= 'n' && c <= 'z') ||
                    (c >= 'N' && c <= 'Z'))
                c -= 13;
            // Digits, punctuation, spaces and non-ASCII letters fail both tests and are appended
            // as they are.
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Returns the text before the first line feed, or the whole string when there is none. A null
     * argument yields the literal marker "(null)" instead of throwing.
     */
    public static String firstLine(String s) {
        if (s == null)
            return "(null)";

        // Only "\n" is searched for, so for "a\r\nb" the result is "a\r", with the carriage return
        // kept.
        int ix =  s.indexOf("\n");
        if (ix == -1)
            return s;

        // A string that starts with a newline, such as "\nx", gives ix 0 and so an empty result.
        return s.substring(0, ix);
    }

    /**
     * Each rot13 field is set by a method call, so it is not a compile-time constant. Other
     * classes read it at run time, and the first such read initializes this class, which runs
     * every rot13 call in it. To change one of these values, write the rot13 of the wanted text in
     * the literal.
     */
    public static final String encodedB = rot13("grfgsnvel.frffvba.nqqRiragf");
    public static final String encodedC = rot13("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String encodedD = rot13("grfgsnvel.frffvba.nqqRapelcgrqFperrafubg");
    public static final String encodedE = rot13("grfgsnvel.frffvba.nqqOhvyqVasb");
    public static final String encodedF = rot13("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String encodedG = rot13("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String encodedH = rot13("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String encodedI = rot13("grfgsnvel.frffvba.nqqNabalzbhfHfreSrrqonpx");
    public static final String encodedJ = rot13("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String encodedK = rot13("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String encodedL = rot13("grfgsnvel.frffvba.frgHfreQngn");
    public static final String encodedM = rot13("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public static final String encodedN = rot13("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
    public static final String encodedO = rot13("grfgsnvel.frffvba.nggnpuSvyr");
    public static final String encodedP = rot13("grfgsnvel.frffvba.trgQvfgevohgvbaFgnghf");
    public static final String encodedQ = rot13("/flfgrz/ova/ybtpng -i gvzr");
    public static final String encodedR = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
    public static final String encodedS = rot13("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public static final String encodedT = rot13("pbz.grfgsnvel.vagrag.rkgen.hgpgvzrfgnzc");
    public static final String encodedU = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public static final String encodedV = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxIrevsvre");
    public static final String encodedW = rot13("com.lanviza.intent.extra.disableFooter");


    public static final String encodedX = rot13("pbz.grfgsnvel.vagrag.rkgen.nggevohgrf");
    public static final String encodedY = rot13("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public static final String encodedZ = rot13("pbz.grfgsnvel.vagrag.rkgen.hfreVq");
    public static final String encodedUpperA = rot13("pbz.grfgsnvel.vagrag.rkgen.fperraAnzr");
    public static final String encodedUpperB = rot13("pbz.grfgsnvel.vagrag.rkgen.fperrafubgOvgznc");
    public static final String encodedUpperC = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxOhaqyrVq");
    public static final String encodedUpperD = rot13("pbz.grfgsnvel.vagrag.rkgen.erfgPyvrag");
    public static final String encodedUpperE = rot13("pbz.grfgsnvel.vagrag.rkgen.nccGbxra");
    public static final String encodedUpperF = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.irefvba");
    public static final String encodedUpperG = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.fubegIrefvba");
    public static final String encodedUpperH = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.qvfcynlAnzr");
    public static final String encodedUpperI = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.vqragvsvre");
    public static final String encodedUpperJ = rot13("pbz.grfgsnvel.vagrag.rkgen.grfgreVq");
    public static final String encodedUpperK = rot13("pbz.grfgsnvel.vagrag.rkgen.qrivprQngn");
    public static final String encodedUpperL = rot13("pbz.grfgsnvel.vagrag.rkgen.cyngsbez");
    public static final String encodedUpperM = rot13("pbz.grfgsnvel.vagrag.rkgen.svyrfQveCngu");
    public static final String encodedUpperN = rot13("Fubjvat Cebivqr-Srrqonpx qvnybt");
    public static final String encodedUpperO = rot13("Fubjvat Cebivqr-Srrqonpx npgvivgl");
    public static final String encodedUpperP = rot13("Srrqonpx frag fhpprffshyyl");
    public static final String encodedUpperQ = rot13("Srrqonpx pnapryyrq");
    public static final String encodedUpperR = rot13("Pbhyq abg pbaarpg gb argjbex gb fraq srrqonpx naq jvyy ergel yngre");
    public static final String encodedUpperS = rot13("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String encodedUpperT = rot13("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    public static final String encodedUpperU = rot13("Pnhtug TrarenyFrphevglRkprcgvba reebe va fraqFperrafubg");
    public static final String encodedUpperV = rot13("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    public static final String encodedUpperW = rot13("gbxra");
    public static final String encodedUpperX = rot13("fgnegGvzr");
    public static final String encodedUpperY = rot13("senzrjbexf");
    public static final String encodedUpperZ = rot13("qrivprQngn");

    /**
     * Like the fields above, each of these is stored as rot13 text and decoded once at class
     * initialization.
     */
    public static final String encodedLowerA0 = rot13("vafgnyyreCnpxntrAnzr");
    public static final String encodedLowerB0 = rot13("gnetrgFqxIrefvba");
    public static final String encodedLowerC0 = rot13("jvsv");
    public static final String encodedLowerD0 = rot13("vqragvgl");
    public static final String encodedLowerE0 = rot13("qvqYnfgFrffvbaPenfu");
    public static final String encodedLowerF0 = rot13("gvzrFvaprYnfgPenfu");
    public static final String encodedLowerG0 = rot13("zrgevpf");
    public static final String encodedLowerH0 = rot13("pregvsvpngrFvtangher");
    public static final String encodedLowerI0 = rot13("rapelcgrq");
    public static final String encodedLowerJ0 = rot13("bcgvbaf");
    public static final String encodedLowerK0 = rot13("ntragIrefvba");
    public static final String encodedLowerL0 = rot13("irefvba");
    public static final String encodedLowerM0 = rot13("cyngsbez");
    public static final String encodedLowerN0 = rot13("ohaqyrIrefvba");
    public static final String encodedLowerO0 = rot13("ohaqyrFubegIrefvba");
    public static final String encodedLowerP0 = rot13("ohaqyrQvfcynlAnzr");
    public static final String encodedLowerQ0 = rot13("ohaqyrVqragvsvre");
    public static final String encodedLowerR0 = rot13("grfgreVq");
    public static final String encodedLowerS0 = rot13("vfFreivpr");
    public static final String encodedLowerT0 = rot13("Oynpx fperrafubg, vtabevat..");
    public static final String encodedLowerU0 = rot13("npgvivglAnzr");
    public static final String encodedLowerV0 = rot13("Rkprcgvba juvyr qenjvat ivrj gerr");
    /**
     * Plain literals like these are compile-time constants, which javac copies into every class
     * that uses them. Changing one therefore means recompiling those classes too.
     */
    public static final String taskName = "taskName";
    public static final String packageName = "packageName";
    public static final String className = "className";
    public static final String utime = "utime";
    public static final String stime = "stime";
    public static final String threads = "threads";
    public static final String state = "state";

    /**
     * Every thread name starts with "lanviza-" and no two are equal, which keeps the SDK's threads
     * apart in thread dumps and logs.
     */
    public static final String recorderThreadName = "lanviza-recorder";
    public static final String screenshotHandlerThreadName = "lanviza-screenshot-handler";
    public static final String backgroundTimerThreadName = "lanviza-background-timer";
    public static final String eventManagerThreadName = "lanviza-event-manager";
    public static final String backgroundUploaderThreadName = "lanviza-background-uploader";
    public static final String feedbackUploaderThreadName = "lanviza-feedback-uploader";

    /**
     * A further rot13 block follows, mixed in among the plain ones. A field is encoded only if its
     * initializer calls rot13.
     */
    public static final String encodedJ0 = rot13("pbz.tbbtyr.nqf.NqIvrj");
    public static final String encodedK0 = rot13("pbz.havgl3q.cynlre.HavglCynlre");
    public static final String encodedL0 = rot13("wnin.hgvy.pbapheerag.PbapheeragYvaxrqDhrhr");
    public static final String encodedM0 = rot13("zFhesnprUbyqre");
    public static final String encodedN0 = rot13("pbz.grfgsnvel.syhggre.GrfgsnvelSyhggreCyhtva");
    public static final String encodedO0 = rot13("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public static final String encodedP0 = rot13("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String encodedQ0 = rot13("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");
    public static final String encodedR0 = rot13("grfgsnvel.erqverpg.hey");
    public static final String encodedS0 = rot13("grfgsnvel.erqverpg.rkcvengvba");
    public static final String encodedT0 = rot13("ybpngvba");
    public static final String encodedU0 = rot13("rkcvengvba");

    /**
     * These are plain literals, so each running value is exactly the text written here.
     */
    public static final String downloadUrlKey = "downloadUrl";
    public static final String upgradeUrlKey = "upgradeUrl";
    public static final String appNameKey = "appName";
    public static final String newVersionKey = "newVersion";
    public static final String statusKey = "status";
    public static final String codeKey = "code";
    public static final String failValue = "fail";
    public static final String okValue = "ok";
    public static final String upgradeMandatoryKey = "isUpgradeMandatory";


    /**
     * The option and metric names use more than one style: most are lower-case and hyphenated, and
     * two are camel-case. Java string equality is exact, so each must be used exactly as written.
     */
    public static final String cpuMetric = "cpu";
    public static final String gpsMetric = "gps";
    public static final String wifiMetric = "wifi";
    public static final String logcatMetric = "logcat";
    public static final String sessionLengthMetric = "session-length";
    public static final String networkMetric = "network";
    public static final String batteryMetric = "battery";
    public static final String memoryMetric = "memory";
    public static final String micMetric = "mic";
    public static final String recordAudioOption = "record-audio";
    public static final String anonymousOption = "anonymous";
    public static final String phoneSignalMetric = "phone-signal";
    public static final String shakeOption = "shake";
    public static final String screenshotIntervalOption = "screenshot-interval";
    public static final String videoOption = "video";
    public static final String videoWifiOption = "video=wifi";
    public static final String videoQualityOption = "video-quality";
    public static final String videoOnlyWifiOption = "video-only-wifi";
    public static final String dataOnlyWifiOption = "data-only-wifi";
    public static final String videoFrontCameraOption = "video-front-camera";
    public static final String hideUserInputOption = "hide-user-input";
    public static final String recordOnBackgroundOption = "record-on-background";
    public static final String verifyEmailOption = "verify-email";
    public static final String anrMetric = "anr";
    public static final String userInteractionsMetric = "user-interactions";
    /**
     * Six names in this block carry an "x-" prefix as part of the literal itself.
     */
    public static final String invalidateViewOnScreenshotOption = "x-invalidate-view-on-screenshot";
    public static final String invalidateNativeScriptOption = "x-invalidate-nativescript";
    public static final String invalidateAppbarOption = "x-invalidate-appbar";
    public static final String maxShakesAllowedOption = "max-shakes-allowed";
    public static final String viewtreeMetric = "viewtree";
    public static final String textOnScreenMetric = "text-on-screen";
    public static final String disableFeedbackFooterOption = "disable-feedback-footer";
    public static final String enableCrashReporterOption = "enableCrashReporter";
    public static final String enabledMetricsOption = "x-enabled-metrics";
    public static final String disabledMetricsOption = "x-disabled-metrics";
    public static final String disableVideoRecordingOption = "disable-video-recording";
    public static final String enableFeedbackFormOption = "enableFeedbackForm";
    public static final String ignoreAutoUpdateOption = "ignore-auto-update";
    public static final String autoUpdateSetFlagsOption = "x-auto-update-setflags";
    public static final String blinkingDotOption = "blinking-dot";

    /**
     * These six keys share the "lanviza-" prefix, which sets them apart from the unprefixed keys
     * in this class.
     */
    public static final String stacktraceKey= "lanviza-stacktrace";
    public static final String lastScreenshotKey = "lanviza-last-screenshot";
    public static final String screenshotParamsKey = "lanviza-screenshot-params";
    public static final String lastViewNodeKey = "lanviza-last-viewnode";
    public static final String feedbackKey = "lanviza-feedback";
    public static final String eventsKey = "lanviza-events";

    // Request, response and preference keys, bundle keys, log lines and the class and field names
    // that the masking recognises.
    public static final String APP_TOKEN = "appToken";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String PROTOCOL_VERSION = "protocolVersion";
    public static final String PLATFORM = "platformName";
    public static final String OS_VERSION = "osVersion";
    public static final String MANUFACTURER = "manufacturer";
    public static final String MODEL = "model";
    public static final String CARRIER = "carrier";
    public static final String LOCALE = "locale";
    public static final String HAS_IDENTIFIER = "hasInstallId";
    public static final String SCREEN_SIZE = "screenSize";
    public static final String APP_NAME = "appName";
    public static final String APP_VERSION_CODE = "appVersionCode";
    public static final String PERMISSIONS = "permissions";
    public static final String FACEBOOK_APP_ID = "facebookAppId";
    public static final String START_TIME = "sessionStartTime";
    public static final String NETWORK_MONITORING = "networkMonitoring";
    public static final String SCREEN_CAPTURE_MODE = "screenCaptureMode";
    public static final String FIRST_SESSION = "firstSession";
    public static final String TIME_SINCE_INSTALL = "timeSinceInstall";
    public static final String USER_LABEL = "userLabel";
    public static final String OPTIONS = "startOptions";
    public static final String ENCRYPTED = "isEncrypted";
    /** In a start answer with code 122: the endpoint to use from now on, and until when. */
    public static final String TOKEN_KEY = "newEndpoint";
    public static final String ADDRESS_KEY = "newEndpointExpiry";
    public static final String ENDPOINT = "endpoint";
    public static final String ENDPOINT_EXPIRY = "endpointExpiry";

    /**
     * This is the only key in its group written as a dotted, namespaced name. The rest are bare
     * camel-case words.
     */
    public static final String BUNDLE_ID = "com.lanviza.feedback.bundleId";
    public static final String SESSION_ID = "sessionToken";
    public static final String USER_ID = "userId";
    public static final String SESSION_TIME = "sessionTime";
    public static final String APP_TIME = "appTime";
    public static final String FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String FEEDBACK_VERIFIER = "feedbackVerifier";
    public static final String FEEDBACK_SETTINGS = "feedbackSettings";
    public static final String TRANSPORT = "transport";
    public static final String SCREEN_NAME = "screenName";
    public static final String SCREENSHOT = "screenshot";
    public static final String USER_ATTRIBUTES = "userAttributes";
    public static final String DEVICE_ID = "deviceId";
    public static final String APP_VERSION = "appVersion";
    public static final String BUILD_ID = "buildId";
    public static final String PROJECT_ID = "projectId";
    public static final String DEVICE_DETAILS = "deviceDetails";
    public static final String TESTER_EMAIL = "testerEmail";

    /**
     * Readable log and status lines, kept as plain literals unlike the rot13 text above.
     */
    public static final String SHOWING_FEEDBACK_PROMPT = "Showing the feedback prompt";
    public static final String OPENING_FEEDBACK = "Opening the feedback form";
    public static final String BITMAP_ALLOCATION_FAILED = "Not enough memory for a screenshot bitmap";
    public static final String SCREENSHOT_FAILED = "Screenshot failed";
    public static final String LOG_INJECTING_MASK = "Replacing the surface holder with a mask";
    /**
     * Ends with "of " and a trailing space, so text appended directly after it reads as one
     * sentence.
     */
    public static final String LOG_MASK_INJECTED = "Surface mask injected in place of ";

    /** The tag of a view whose area is reported as a masked region. */
    public static final String MASKED_VIEW_KEY = "lanviza-masked-view";
    /** A SurfaceView that draws with GL without being a GLSurfaceView. */
    public static final String GL_SURFACE_CLASS_NAME = "io.flutter.embedding.android.FlutterSurfaceView";
    /** A SurfaceView drawn through the holder it keeps in SURFACE_HOLDER_FIELD. */
    public static final String MASKABLE_SURFACE_CLASS_NAME = "android.widget.VideoView";
    public static final String SURFACE_HOLDER_FIELD = "surfaceHolder";

}
