package com.belvarel.markettrends;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // Logger instance for current class
    private static Logger logger = Logger.getLogger(MainActivity.class.getName());

    private WebView mainWebView   = null;
    private WebView popupsWebView = null;
    // Application shared preferences
    private AppStorage prefs = null;
    // Current language of an application client
    private String language = "en";
    private String pendingData = "";
    // Mark if this is a new application version
    private Boolean isNewVersion = false;
    // FCM token for current application instance
    private String fcmToken = null;

    private int retryCount = 0;

    WebAppBridge webController = null;
    WebPopupBridge popupController = null;

    // Application instance ID
    String deviceId = null;

    // Advertisement related stuff
    GAdAdapter adAdapter = null;

    BillingManager billingManager = null;

    private  Thread.UncaughtExceptionHandler crashHandler =  new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable)
        {
            // restart app on fatal exceptions
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 192837, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Oops! Something went wrong!", Toast.LENGTH_LONG).show());
            logger.severe("MarketTrends has stopped!!");
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000L, intent);
            System.exit(2);

            // pass the exception to the default handler
            defaultCrashHandler.uncaughtException(thread, throwable);
        }
    };

    private Thread.UncaughtExceptionHandler defaultCrashHandler;

    /**
     * Construct the activity and create Crash handler.
     */
    public MainActivity() {
        // Installed in the constructor, before onCreate, so crashes during setup are handled too.
        // The previous default handler is kept.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * Make a request to the marketTrends servers to fetch ad network information.
     */
    void fetchBrokers(Callback<String> handler) {
        // A null handler is rejected. In every other case the handler gets exactly one call: null
        // for disabled ads or a preparation error, otherwise the POST result.
        if (null == handler) {
            throw new IllegalArgumentException("callback should be not null");
        }

        // Ads are disabled until the stored time
        final long now = new Date().getTime();
        // prefs holds seconds, so the current millisecond time is divided by 1000 before
        // comparing.
        if ((now / 1000) < prefs.getAdsDontShowTillSec()) {
            handler.onResult(null);
            return;
        }

        HttpPostRequest request = new HttpPostRequest(this, getString(R.string.server_address) + "leads/api/v1/brokers/get");

        JSONObject jsonObject = new JSONObject();
        JSONObject authJson   = new JSONObject();
        JSONObject dataJson   = new JSONObject();

        try {
            // Generate authentication information
            final long timestamp = new Date().getTime() / 1000L;
            final String partnerId = "USER";
            // The digest covers partner id, seconds and the stored key concatenated. For example,
            // time 1000 hashes "USER1000" followed by the key. The server gets the same time value
            // in "time".
            final String accessKey = Utils.calculateSHA1(
                    String.format(Locale.ENGLISH, "%s%d%s", partnerId, timestamp, prefs.getAccessKey())
            );

            authJson.put("partnerId", partnerId);
            authJson.put("time", timestamp);
            authJson.put("accessKey", accessKey);

            jsonObject.put("auth", authJson);

            dataJson.put("language", prefs.getClientLanguage());
            dataJson.put("sess_num", prefs.getAmountOfStarts());
            // deviceId is null until the end of onCreate sets it.
            dataJson.put("devId", deviceId);

            jsonObject.put("data", dataJson);

            request.appendData(jsonObject.toString());

            // The request runs off the UI thread, so the handler is also called on that background
            // thread.
            new Thread(() -> {
                final String payload = request.sendPostRequest();
                handler.onResult(payload);
            }).start();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred at preparing params for ad request", e);
            handler.onResult(null);
        }
    }

    /**
     * Main Activity onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show main activity
        setContentView(R.layout.activity_main);

        configureLogging();

        logger.fine("Check fine level config");

        // Check an application state
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (intent.getData() != null) {
            logger.severe("Received some data for deep linking with action " + action);
        }

        // Init notification channel
        createNotificationChannel();

        // Create SharedPreferences instance
        prefs = new AppStorage(this);
        // Counted on every create. shouldShowRateDialog depends on this count.
        prefs.incrementStartsAmount();

        // Get current device language
        language = Locale.getDefault().getLanguage();

        // Create flurry event logger instance to track an events
        initFlurry();

        // Load advertisement
        adAdapter = new GAdAdapter(this, findViewById(R.id.adView));
        // Must follow the prefs creation above, because initAds reads getAppPrefs().
        adAdapter.initAds();

        // Init google billing holder
        billingManager = new BillingManager(this);
        billingManager.startConnection();

        mainWebView = findViewById(R.id.main_webview);
        webController = new WebAppBridge(this, mainWebView);
        webController.configureWebView();
        webController.loadEngineHtml();

        popupsWebView = findViewById(R.id.popups_webview);
        popupController = new WebPopupBridge(this, popupsWebView);
        popupController.configureWebView();

        // Start thread that hides the preloader
        startPreloaderTimer();

        // Detect is this a first time app starts after upgrade
        try {
            int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            // The stored version is only raised, never lowered.
            isNewVersion = versionCode > prefs.getInstalledAppVersion();
            if (isNewVersion) {
                prefs.setInstalledAppVersion(versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(Level.SEVERE, "Can't get current app version");
        }

        // Save device id to identify device later
        deviceId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Android onDestory callback
     */
    @Override
    protected void onDestroy() {
        adAdapter.destroyAds();
        super.onDestroy();
    }

    /**
     * Android onPause callback
     */
    @Override
    protected void onPause() {
        adAdapter.pauseAds();
        super.onPause();
        // Persists prefs each time the activity leaves the foreground.
        prefs.saveStorage();
    }

    /**
     * Android onResume callback
     */
    @Override
    protected void onResume() {
        adAdapter.resumeAds();
        super.onResume();
    }

    /**
     * Configure logger across the application
     */
    private void configureLogging() {
        String configuration = "handlers= java.util.logging.ConsoleHandler\n"
                + ".level=" + Level.INFO.getName()
                + "\njava.util.logging.ConsoleHandler.level = " + Level.INFO.getName();

        ByteArrayInputStream inputStream = new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8));

        try {
            LogManager.getLogManager().readConfiguration(inputStream);
        } catch (IOException e) {
            Logger.getGlobal().log(Level.SEVERE, "Can't configure logger", e);
        }
    }

    /**
     * Android onStart callback
     */
    @Override
    protected void onStart() {
        // Tells the page the app is in the foreground. onStop sends 0.
        runJavascript("widget.setStatus(1);");
        super.onStart();
    }

    /**
     * Android onStop callback
     */
    @Override
    protected void onStop() {
        runJavascript("widget.setStatus(0);");
        super.onStop();
    }

    /**
     * Create the notification channel
     */
    private void createNotificationChannel() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // Create the NotificationChannel
        CharSequence name = "Main Channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The id "channel_01" must match the channel used by MyFirebaseMessagingService when
        // building notifications.
        NotificationChannel channel = new NotificationChannel("channel_01", name, importance);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Init Flurry events logger
     */
    private void initFlurry() {
        FlurryAgent.setReportLocation(false);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withLogEnabled(true)
                .withLogLevel(Level.SEVERE.intValue())
                .build(this, getString(R.string.flurry_key));
    }

    /**
     * Start logic after the preloader time is finished
     */
    private void startPreloaderTimer() {
        // Start thread to hide main preloader
        new Thread(() -> {
            // 4000 ms in 100 ms steps, i.e. 40 sleeps, before the preloader is hidden. An
            // interrupted sleep still counts as a step.
            int sleeps = 4000;
            while (sleeps > 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Can't sleep at thread for preloader", e);
                }
                sleeps -= 100;
            }

            // At this point need to hide preloader
            hidePreloader();
        }).start();
    }

    /**
     * Hide application preloader
     */
    private void hidePreloader() {
        runOnUiThread(() -> findViewById(R.id.main_preloader).setVisibility(View.GONE));
    }

    /**
     * Run js popup to show rate app modal
     */
    private void rateApp() {
        // The timestamp is updated first, so the 8-day wait below restarts from this showing.
        prefs.updateRateAppTimestamp();
        popupController.showPopup("rateApp");
    }

    /**
     * Check if we need to show a rate window
     */
    private boolean shouldShowRateDialog() {
        // Has the side effect of showing the popup. It returns true only when the popup was shown.
        boolean dontShowRate = prefs.getDontShowRateApp();
        int amountOfStarts   = prefs.getAmountOfStarts();

        // Show on the 11th start, later again after 8 days
        if (!dontShowRate && (11 == amountOfStarts || (amountOfStarts > 11 &&
                (System.currentTimeMillis() - prefs.getRateAppLastTimestamp()) > (8*24*60*60*1000)))) {
            rateApp();
            return true;
        }
        return false;
    }

    /**
     * Holder tot able to use *this* pointer in the inline function
     * @param webView - web view instance to run js on
     * @param script - script to run on WebView
     */
    public void runScriptOnWebView(WebView webView, final String script) {
        // loadUrl must run on the view's thread, so this posts to it. The "javascript:" prefix
        // runs the script in the loaded page.
        webView.post(new Runnable()
        {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + script);
            }
        });
    }

    /**
     * Pass the firebase cloud messaging token, needed for notifications, to the callback
     * once it is available.
     */
    public void fetchFcmToken(PurchaseCallback callback) {
        if (null == callback) {
            return;
        }
        // Caches the token once obtained. Until then it retries every 200 ms on a Handler of the
        // calling thread, which needs a Looper.
        if (null == fcmToken) {
            fcmToken = FirebaseInstanceId.getInstance().getToken();
            if (null == fcmToken) {
                new Handler().postDelayed(() -> fetchFcmToken(callback), 200);
                return;
            }
        }
        callback.onResult(fcmToken);
    }

    /**
     * Run javascript on main WebView
     * @param script - the script to run
     */
    public void runJavascript(String script) {
        runScriptOnWebView(mainWebView, script);
    }

    /**
     * Public method to send custom events to Flurry
     * @param eventName application unique event name
     * @param params custom event parameters
     */
    void logFlurryEvent(String eventName, Map<String, String> params) {
        if (null != params) {
            FlurryAgent.logEvent(eventName, params);
        } else {
            FlurryAgent.logEvent(eventName);
        }
    }

    /**
     * Show the rate dialog if due, otherwise request an advertisement
     */
    void requestAd() {
        // A broker ad is requested only when the rate popup was not shown this time.
        if (! shouldShowRateDialog()) {
            fetchBrokers((response) -> {
                if (response != null) {
                    try {
                        // Expects {"banner":{"id":...}}. A missing "banner" or an unknown id shows
                        // nothing. A missing "id" throws and is logged.
                        JSONObject object = new JSONObject(response);
                        if (object.has("banner")) {
                            JSONObject jsonObject = object.getJSONObject("banner");
                            if (jsonObject.getString("id").equals("BANNER")) {
                                // Show a brokers popup
                                popupController.showPage("brokerAd", jsonObject);
                            } else if (jsonObject.getString("id").equals("GOOGLE")) {
                                // Runs on the request thread. prepareInterstitial posts its view
                                // work to the UI thread itself.
                                adAdapter.prepareInterstitial();
                            }
                        }
                    } catch (JSONException e) {
                        logger.log(Level.SEVERE,"Error occurred at parsing ad response from server", e);
                    }
                }
            });
        }
    }

    /**
     * Show popups web view
     */
    public void showPopups() {
        runOnUiThread(() -> popupsWebView.setVisibility(View.VISIBLE));
    }

    /**
     * Hide all opened popups
     */
    public void hidePopups() {
        runOnUiThread(() -> popupsWebView.setVisibility(View.GONE));
    }

    /**
     * Method to use from other modules from inside the app
     * @return Previously created
     */
    public final AppStorage getAppPrefs() {
        return prefs;
    }

    /**
     * On User button press back
     */
    @Override
    public void onBackPressed() {
        // The popup view gets the back press first. The activity handles it only if no popup
        // consumed it.
        if (!popupController.handleBackPress()) {
            super.onBackPressed();
        }
    }
}
