/*
 * Connects a popup WebView, which loads a bundled HTML page, to the host MainActivity in both
 * directions. The page sends JSON events through an object registered as "native". The exec
 * dispatcher routes each event by its type to a private handler, which updates app preferences,
 * opens store links, shows rewarded ads or starts billing. Results go back to a page as
 * JavaScript: runJs sends them to the popup view, and activity.runJavascript or webController
 * sends them to the main page. configureWebView must run once after construction, before the page
 * can send any events.
 */
package com.belvarel.markettrends;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class WebPopupBridge {

    private static final Logger logger = Logger.getLogger(WebPopupBridge.class.getName());
    /**
     * The popup view this bridge configures, and where runJs sends its scripts.
     */
    private WebView webView = null;
    private MainActivity activity = null;

    /**
     * Stores references only. Call configureWebView afterwards to load the page and register the
     * "native" interface.
     */
    WebPopupBridge(MainActivity activity, WebView popupWebView){
        this.activity = activity;
        this.webView = popupWebView;
    }


    void configureWebView(){
        // A transparent background lets the activity's content show around the popup markup.
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Fixing text zoom at 100 keeps the popup layout from scaling with the system font size.
        webSettings.setTextZoom(100);
        webView.setWebChromeClient(new WebChromeClient());
        // The page calls native.exec with a JSON string. JavascriptInterface methods run on a
        // WebView background thread, not the UI thread, which is why the replies go through runJs
        // and webView.post.
        webView.addJavascriptInterface(new Object() {

                                           @JavascriptInterface
                                           public void exec(String event_js){
                                               try {
                                                   JSONObject event = new JSONObject(event_js);
                                                   // Events are shaped like {"type": "...", "data":
                                                   // {...}}. A missing "type", or a missing "data" for
                                                   // the types that need it, throws JSONException,
                                                   // which the catch below logs. Handlers that declare
                                                   // JSONException also end up in that catch.
                                                   switch (event.getString("type")){
                                                       case "document_loaded":
                                                           sendLanguageCallback(event.getJSONObject("data"));
                                                           break;
                                                       case "show_view":
                                                           showView();
                                                           break;
                                                       case "close":
                                                           closePopup();
                                                           break;
                                                       case "rate_app":
                                                           rateApp();
                                                           break;
                                                       case "rate_later":
                                                           rateLater();
                                                           break;
                                                       case "lead_on_later":
                                                           onLeadLater(event.getJSONObject("data"));
                                                           break;
                                                       case "lead_sent":
                                                           onLeadSent();
                                                           break;
                                                       case "leads_open_store":
                                                           openLeadsStore();
                                                           break;
                                                       case "lead_back":
                                                           onLeadBack();
                                                           break;
                                                       case "notification_reward_watch_now":
                                                           watchRewardedVideo();
                                                           break;
                                                       case "notification_reward_canceled":
                                                           activity.hidePopups();
                                                           break;
                                                       case "notification_alloc_confirm":
                                                           showAllocNotification(event.getJSONObject("data"));
                                                           break;
                                                       case "notification_alloc_cancel":
                                                           onAllocCancel();
                                                           break;
                                                       case "notification_free_confirm":
                                                           showFreeNotification(event.getJSONObject("data"));
                                                           break;
                                                       case "notification_free_cancel":
                                                           onFreeCancel();
                                                           break;
                                                       case "open_at_store":
                                                           openAtStore();
                                                           break;
                                                       case "market_buy_element":
                                                           buyMarketElement(event.getJSONObject("data"));
                                                           break;
                                                       case "show_brokers":
                                                           showBrokers();
                                                           break;
                                                       case "generate_accessKey":
                                                           generateAccessKey(event.getJSONObject("data"));
                                                           break;
                                                       default:
                                                           logger.severe("Unknown popup.native.exec js_event: " + event_js);
                                                           break;
                                                   }
                                               } catch (JSONException e) { logger.log(Level.SEVERE, "Can't parse JSEvent", e); }
                                           }
                                       }, "native");

        // Posting the load puts it on the view's thread, after any pending layout work.
        webView.post(() -> webView.loadUrl("file:///android_asset/popup_webview/index.html"));
    }

    /**
     * Runs on the main page controller rather than on this popup view.
     */
    private void showBrokers() { activity.webController.runJavascript("widget.showBrokers();"); }


    /**
     * Saves the language before reloading. sendLanguageCallback reads this stored value when the
     * page reports document_loaded.
     */
    void loadPopupPage(String lng){
        activity.getAppPrefs().setClientLanguage(lng);
        webView.post(() -> webView.loadUrl("file:///android_asset/popup_webview/index.html"));
    }


    private void openAtStore() { openAppStore(); }

    private void closePopup(){
        finishActivity();
    }

    /**
     * Sets the don't-show-rate flag before opening the store, so the flag is set even if leaving
     * the app interrupts the flow.
     */
    private void rateApp(){
        activity.getAppPrefs().setDontShowRateApp();
        openAppStore();
    }

    private void rateLater(){}

    private void onLeadSent(){
        activity.getAppPrefs().setDontShowLeads();
        // Records the event with the current launch count as "session", as a string.
        activity.logFlurryEvent("lead_popup_sent", new HashMap<String, String>(){{
            put("session", Integer.toString(activity.getAppPrefs().getAmountOfStarts()));
        }});
    }

    private void onLeadLater(JSONObject data) throws JSONException {
        // If "never" is true, both lead flags are set. In every case the event is logged, with
        // dont_show as "true" or "false".
        Boolean dontShow = data.getBoolean("never");
        if(dontShow) {
            activity.getAppPrefs().setDontShowLeads();
            activity.getAppPrefs().setLeadsDontShowSelected(true);
        }
        activity.logFlurryEvent("lead_popup_later", new HashMap<String, String>(){{
            put("dont_show", dontShow.toString());
            put("session", Integer.toString(activity.getAppPrefs().getAmountOfStarts()));
        }});
    }

    private void openLeadsStore(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://downloads.broker.example/server/downloads/trkdbpage?language=en&platform=android&B=1754&A=143636&mtId=1754&tag1=MT"));
        activity.startActivity(intent);
    }

    private void onLeadBack(){ activity.logFlurryEvent("leads_back", null); }

    private void watchRewardedVideo(){
        // Formats the configured duration into the call. A resource value of 30, for example,
        // gives "widget.addNotification(30);", which runs on the main page once the reward is
        // earned.
        Runnable runAfterEarnedReward = () -> activity.runJavascript(String.format(Locale.ENGLISH, "widget.addNotification(%d);", activity.getResources().getInteger(R.integer.notification_duration)));
        // A ready ad is shown at once. Otherwise one is requested, and the callback shows it if it
        // loaded or raises an alert popup if it did not.
        if (activity.adAdapter.isRewardedReady()) activity.adAdapter.showRewardedVideo(runAfterEarnedReward);
        else activity.adAdapter.requestRewardedVideo(isLoaded -> {
            if ((boolean) isLoaded) activity.adAdapter.showRewardedVideo(runAfterEarnedReward);
            else {
                try{
                    logger.fine("RewardedAd is not loaded");
                    showPopup("alert", new JSONObject("{\"text\":\"__{rewarded.video.load.error}__\"}"));
                } catch (JSONException e) { logger.log(Level.SEVERE, "Can't parse JSON for alert", e); }
            }
        });
        // Runs right after the show or request call returns, without waiting for the ad callback.
        activity.hidePopups();
    }

    private void showAllocNotification(JSONObject data){
        try {
            // Passes the whole payload, then a cooldown keyed by the timeframe. For
            // {"timeframe":"H1","cooldown":60} the script ends in widget.coolDown({"H1": 60}). A
            // missing field is logged and nothing runs.
            activity.runJavascript(String.format(Locale.ENGLISH,
                    "widget.allocNotification(%s);widget.coolDown({\"%s\": %d})",
                    data.toString(),
                    data.getString("timeframe"),
                    data.getInt("cooldown"))
            );
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Can't handle alloc notification confirmation data", e);
        }
    }

    private void onAllocCancel(){}
    private void onFreeCancel(){}

    private void showFreeNotification(JSONObject data){ activity.runJavascript("widget.freeNotification(" + data.toString() + ");"); }

    /**
     * Ids that do not start with "#" are billing product ids. "#video-ad" and "#signup-partner"
     * are in-app commands, and any other "#" id is only logged.
     */
    private void buyMarketElement(JSONObject data) throws JSONException {
        String id = data.getString("item_id");
        if(!id.startsWith("#")){
            activity.billingManager.purchaseItem(id, result -> {
                // A null result does nothing. An Exception shows a billing error alert. Any other
                // result is cast to a list of purchases.
                if(result != null){
                    if(result instanceof Exception) showPopup("alert", "{\"text\":\"__{error.billing}__\",\"closable\":true,}");
                    else for (Purchase purchase : (List<Purchase>) result){
                        // If "algo_id" is missing, the token is sent with an empty name.
                        String algoId = "";
                        try{algoId = data.getString("algo_id");}
                        catch (JSONException e){logger.log(Level.SEVERE, "can't get info about item", e);}
                        activity.webController.runJavascript("widget.sendBillingToken({name: \"" + algoId + "\",orderId: \"" +
                                purchase.getOrderId() + "\",token: \"" +
                                purchase.getPurchaseToken() + "\"})");
                        // The optional callback is called with true once for each purchase in the
                        // list, and goes to the popup page.
                        if(data.has("callback")){
                            try{
                                this.runJs(data.getString("callback") + "(true);");
                            }catch (JSONException e){
                                logger.log(Level.SEVERE, "Can't get callback name", e);
                            }
                        }
                    }
                }
            });
        }else if(id.equals("#video-ad")){
            // Same ready-or-request flow as watchRewardedVideo, but the reward sends a billing
            // token named 'v1' to the main page instead of adding a notification.
            Runnable runAfterEarnedReward = () -> activity.runJavascript("widget.sendBillingToken({name:'v1'});");
            if (activity.adAdapter.isRewardedReady()) activity.adAdapter.showRewardedVideo(runAfterEarnedReward);
            else activity.adAdapter.requestRewardedVideo(isLoaded -> {
                if ((boolean) isLoaded) activity.adAdapter.showRewardedVideo(runAfterEarnedReward);
                else {
                    try{
                        logger.fine("RewardedAd is not loaded");
                        showPopup("alert", new JSONObject("{\"text\":\"__{rewarded.video.load.error}__\"}"));
                    } catch (JSONException e) { logger.log(Level.SEVERE, "Can't parse JSON for alert", e); }
                }
            });
        }else if(id.equals("#signup-partner")){
            showBrokers();
        }else logger.severe("Unsupported market command: " + id);
    }

    private void generateAccessKey(JSONObject data) throws JSONException {
        // A missing timestamp throws before the try, so the page's callback is never called.
        long timestamp = data.getLong("timestamp");
        try {
            // Hashes "USER", then the timestamp, then the stored access key. Timestamp 42 hashes
            // "USER42" followed by the key.
            String sha1 = Utils.calculateSHA1(String.format(Locale.ENGLISH, "%s%d%s", "USER", timestamp, activity.getAppPrefs().getAccessKey()));
            runJs(String.format("%s('%s');", data.getString("callback"), sha1));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Can't calculate sha1 for auth key", e);
            // On any failure the callback gets null. If "callback" itself is missing, this throws
            // out to exec's handler.
            runJs(String.format("%s(null);", data.getString("callback")));
        }
    }

    /**
     * The market: URI opens a store app. If nothing handles it, ActivityNotFoundException switches
     * to the web listing for the same package.
     */
    private void openAppStore() {
        String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Loading a "javascript:" URL runs the script in the current page without navigating. The post
     * keeps loadUrl on the view's thread, whichever thread calls this.
     */
    private void runJs(String script){ webView.post(() -> webView.loadUrl("javascript:" + script)); }

    private void sendLanguageCallback(JSONObject data) throws JSONException {
        // Sends the first two characters of the stored language, so "en_US" becomes "en", to the
        // callback the page named.
        runJs(String.format("%s(\"%s\")", data.getString("callback"), this.activity.getAppPrefs().getClientLanguage().substring(0, 2)));
    }

    private void showView(){
        activity.showPopups();
    }

    /**
     * A null payload becomes an empty object. showPopup("alert") runs Bridge.showPopup("alert",
     * {});.
     */
    void showPopup(String name, String data){ this.runJs(String.format("Bridge.showPopup(\"%s\", %s);", name, data == null ? "{}" : data)); }
    void showPopup(String name, JSONObject data){ this.showPopup(name, data != null ? data.toString() : null); }
    void showPopup(String name){ this.showPopup(name, (String) null); }

    void showPage(String name, String data){ this.runJs(String.format("Bridge.showPage(\"%s\", %s);", name, data == null ? "{}" : data)); }
    /**
     * A JSONObject is serialized first, and null still maps to {}.
     */
    void showPage(String name, JSONObject data){ this.showPage(name, data != null ? data.toString() : null); }

    /**
     * Returns true, meaning the back press is consumed, only while the popup view is visible. The
     * page's Bridge.onBackButtonPressed then decides what to do.
     */
    boolean handleBackPress(){ if(this.webView.getVisibility() == View.VISIBLE) { this.runJs("Bridge.onBackButtonPressed();"); return true;} return false; }

    /**
     * Only hides the popup layer. The activity itself is not finished here.
     */
    void finishActivity(){
        activity.hidePopups();
    }

}
