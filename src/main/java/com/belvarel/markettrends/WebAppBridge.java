/*
 * Connects a JavaScript widget running in a WebView with the native activity. Page scripts call
 * native.exec with a JSON string holding a type and optional data, and handleJsEvent parses it and
 * dispatches to one handler. Handlers answer by building script text that runJavascript posts back
 * into the page. Startup is a chain: app_loaded connects the widget, its version reply comes back
 * as min_app_version, which either blocks with an update popup or logs in, and login_callback then
 * requests an ad. Handlers share the activity's popup controller, ad adapter, billing manager and
 * preferences, and configureWebView has to run before loadEngineHtml so the page finds the native
 * object.
 */
package com.belvarel.markettrends;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;

import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppBridge {

    private static final Logger LOG = Logger.getLogger(WebAppBridge.class.getName());

    /**
     * Both references are set once by the constructor and read by every handler; no handler checks
     * them for null.
     */
    MainActivity activity = null;
    WebView webView = null;

    WebAppBridge(MainActivity activity, WebView engineWebView) {
        this.activity = activity;
        this.webView = engineWebView;
    }

    private void setLanguage(JSONObject data) throws JSONException {

        // A missing "language" key throws JSONException, which handleJsEvent catches and logs.
        final String language = data.getString("language");
        activity.popupController.loadPopupPage(language);
    }

    private void checkMinAppVersion(JSONObject data) {
        JSONObject minAppVersion;
        if (data == null) {
            LOG.severe("Data param of js_event is null");
            return;
        }
        try {
            minAppVersion = data.getJSONObject("client_min");
            LOG.fine("MinAppVersion data: " + minAppVersion.toString() +
                    ", current: " + BuildConfig.VERSION_CODE);
            // Only a required build number strictly above the running VERSION_CODE blocks the app,
            // e.g. num 42 against code 41 shows the popup, while 41 against 41 proceeds to login.
            if (minAppVersion.getInt("num") > BuildConfig.VERSION_CODE) {
                // A JavaScript object literal rather than JSON, since callback is a function;
                // closable false leaves the store link as the only exit from the popup.
                String updateParams = "{" +
                        "\"text\":\"__{error.update.application}__\"," +
                        "\"closable\":false," +
                        "\"callback\":function(){native.exec(\"{\\\"type\\\":\\\"open_at_store\\\"}\");}" +
                        "}";
                activity.popupController.showPopup("alert", updateParams);
                return;
            }
            // Login runs only after the version check passes, and its completion re-enters this
            // bridge through native.exec as login_callback.
            activity.fetchBrokers(brokersString -> {
                // quote turns the brokers text into a quoted, escaped JavaScript string literal,
                // while deviceId is inserted between plain quotes as it stands.
                String loginParams = String.format(
                        "widget.login(\"%s\",%s,native.exec.bind(native,\"{\\\"type\\\":\\\"login_callback\\\"}\"));",
                        activity.deviceId,
                        JSONObject.quote(brokersString));
                runJavascript(loginParams);
            });
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "error at handling min_app_version JSEvent", e);
        }
    }

    private void connectWidget() {
        // Setup waits for the brokers fetch; the connect callback requests the version, whose
        // reply re-enters as a min_app_version event.
        activity.fetchBrokers(brokersString -> {
            String connectParams = "widget.setServer(\"" + activity.getString(R.string.server_socket_link) + "\");" +
                    "widget.setSymbols(\"" + activity.getString(R.string.symbols_list) + "\");" +
                    "widget.setDeviceType(\"android\");" +
                    "widget.connect(function(){" +
                    "widget.getVersion(function(d){native.exec(JSON.stringify({type:\"min_app_version\", data: d}))});" +
                    "widget.startLeadsWithHost(\"" + activity.getString(R.string.server_address) + "\")" +
                    "});";
            runJavascript(connectParams);
        });
    }

    private void handleJsEvent(String jsEvent) {
        JSONObject jsonEvent;
        JSONObject jsonEventData = null;
        try {
            // Malformed JSON, and any JSONException thrown by a handler, reach the catch below and
            // are logged instead of propagating out of the interface call.
            jsonEvent = new JSONObject(jsEvent);
            // data is optional, so handlers receive null when it is absent; only some of them
            // check for that.
            if (jsonEvent.has("data")) {
                jsonEventData = jsonEvent.getJSONObject("data");
            }
            switch (jsonEvent.getString("type")) {
                case "app_loaded": {
                    connectWidget();
                    break;
                }
                case "set_language": {
                    setLanguage(jsonEventData);
                    break;
                }
                case "min_app_version": {
                    checkMinAppVersion(jsonEventData);
                    break;
                }
                case "login_callback": {
                    handleLoginCallback();
                    break;
                }
                case "algo_loginCallback": {
                    handleAlgoLoginCallback(jsonEventData);
                    break;
                }
                case "track_event": {
                    trackEvent(jsonEventData);
                    break;
                }
                case "show_notification_reward_popup": {
                    showNotificationRewardPopup();
                    break;
                }
                case "show_alloc_notification_popup": {
                    showAllocNotificationPopup(jsonEventData);
                    break;
                }
                case "show_market": {
                    showMarket();
                    break;
                }
                case "billing_handleAnswer": {
                    handleBillingAnswer(jsonEventData);
                    break;
                }
                case "banner_show": {
                    showBanner(jsonEventData);
                    break;
                }
                case "generate_accessKey": {
                    generateAccessKey(jsonEventData);
                    break;
                }
                default: {
                    LOG.severe("Unknown JSEvent type: " + jsonEvent.getString("type"));
                }
            }
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Can't parse JSEvent: '" + jsEvent + "'", e);
        }
    }

    private void handleAlgoLoginCallback(JSONObject algoLoginData) {
        long untilEndTimestampSec = 0L;
        try {
            if (!algoLoginData.isNull("noads")) {
                JSONObject noads = algoLoginData.getJSONObject("noads");
                if (!noads.isNull("till")) {
                    // till is read in milliseconds and divided down to seconds, e.g. 1500000 gives
                    // 1500.
                    untilEndTimestampSec = noads.getLong("till") / 1000;
                }
            }
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Can't get ads timestamp: ", e);
        }
        Long currentSecondsTimestamp = (new Date()).getTime() / 1000;
        // Ads are hidden only while the deadline lies ahead; without noads the value stays 0, so
        // ads become available and 0 is stored.
        activity.adAdapter.setAdAvailability(untilEndTimestampSec > currentSecondsTimestamp ?
                AdAvailability.DONT_SHOW : AdAvailability.AVAILABLE);
        activity.getAppPrefs().setAdsDontShowTillSec(untilEndTimestampSec);

        // Each purchase the billing manager returns is sent to the widget as display name, order
        // id and token, one script call per purchase.
        activity.billingManager.queryPurchases(purchases -> {
            if (purchases != null && purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    LOG.fine("Purchase exists: " + purchase.getSku() + ", orderId: " + purchase.getOrderId());
                    runJavascript("widget.sendBillingToken({name: \"" + PurchaseNames.fromProductId(purchase.getSku()).getDisplayName()
                            + "\",orderId: \"" + purchase.getOrderId()
                            + "\",token: \"" + purchase.getPurchaseToken() + "\"})"
                    );
                }
            }
        });
    }

    private void handleLoginCallback() {
        activity.requestAd();
    }

    private void trackEvent(JSONObject data) throws JSONException {
        if (data == null) {
            LOG.severe("Data param of js_event is null");
            return;
        }
        String eventName = data.getString("name");
        // Only the event name is forwarded; no parameters are attached.
        activity.logFlurryEvent(eventName, null);
    }

    private void showNotificationRewardPopup() {
        // The reward popup is skipped entirely when ads are disabled.
        if (!activity.adAdapter.isAdsDisabled()) {
            activity.popupController.showPopup("notificationReward");
        }
    }

    private void showAllocNotificationPopup(JSONObject data) throws JSONException {
        if (data == null) {
            LOG.severe("Data param of js_event is null");
            return;
        }
        // status true shows notificationFree; otherwise a balance of 0 shows notificationReward,
        // and any other balance, e.g. 3, shows notificationAlloc. A missing key throws
        // JSONException.
        if (data.getBoolean("status")) {
            activity.popupController.showPopup("notificationFree", data);
        } else {
            if (data.getInt("balance") == 0) {
                activity.popupController.showPopup("notificationReward");
            } else {
                activity.popupController.showPopup("notificationAlloc", data);
            }
        }
    }

    private void showMarket() {
        activity.popupController.showPopup("market");
    }

    private void handleBillingAnswer(JSONObject billingData) {
        long timestampSec = 0L;
        try {
            if (!billingData.isNull("noads")) {
                JSONObject noads = billingData.getJSONObject("noads");
                if (!noads.isNull("till")) {
                    timestampSec = noads.getLong("till") / 1000;
                }
            }
            if (!billingData.isNull("orderId")) {
                // The order id from the reply is handed to the billing manager to consume that
                // purchase.
                activity.billingManager.consumePurchase(billingData.getString("orderId"));
            }
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Can't get ads timestamp from response: ", e);
        }
        Long currentSecondsTimestamp = (new Date()).getTime() / 1000;
        // The stored deadline only grows: a reply of 0 keeps any earlier stored value, while the
        // availability below is decided from this reply alone.
        activity.getAppPrefs().setAdsDontShowTillSec(Math.max(timestampSec, activity.getAppPrefs().getAdsDontShowTillSec()));
        activity.adAdapter.setAdAvailability(timestampSec > currentSecondsTimestamp ?
                AdAvailability.DONT_SHOW : AdAvailability.AVAILABLE);
    }

    private void showBanner(JSONObject data) throws JSONException {
        // Adds the flag to the caller's object itself before serializing it for the brokerAd page.
        data.put("isPartnersButton", true);
        activity.popupController.showPage("brokerAd", data.toString());
    }

    private void generateAccessKey(JSONObject data) throws JSONException {
        long timestamp = data.getLong("timestamp");
        try {
            // Hashes "USER", the timestamp in decimal and the stored access key joined together,
            // e.g. timestamp 1700 gives "USER1700" followed by the key; Locale.ENGLISH keeps the
            // digits ASCII.
            String hash = Utils.calculateSHA1(
                    String.format(Locale.ENGLISH, "%s%d%s", "USER", timestamp, activity.getAppPrefs().getAccessKey()));
            // The callback name from data is invoked as a page function with the hash in single
            // quotes; on failure it gets null, so the page is always answered.
            runJavascript(String.format("%s('%s');", data.getString("callback"), hash));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Can't calculate sha1 for auth key", e);
            runJavascript(String.format("%s(null);", data.getString("callback")));
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void configureWebView() {
        // false clears only the in-memory cache and keeps disk files.
        webView.clearCache(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // The widget, its callbacks and the native.exec calls all depend on JavaScript being
        // enabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // A fixed 100 percent keeps page text independent of the system font size setting.
        webSettings.setTextZoom(100);

        // WebView calls exec on its own background thread rather than the main thread, which is
        // why replies go through runJavascript.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(String json) {
                handleJsEvent(json);
            }
        }, "native");
    }

    @SuppressWarnings("deprecation")
    void runJavascript(String js) {
        // post moves loadUrl onto the view's UI thread, as WebView requires, and the javascript:
        // scheme runs the text in the current page.
        webView.post(() -> webView.loadUrl("javascript:" + js));
    }

    void loadEngineHtml() {
        // The page is loaded after configureWebView, so its scripts can reach the native
        // interface.
        webView.loadUrl(activity.getString(R.string.engine_html_url));
    }

}
