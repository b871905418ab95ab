/*
 * Checks how the activity answers each message type that the widget page sends to its native
 * object. Each test launches the app, calls exec with a JSON message on the main WebView, and
 * reads back the effect: the javascript: URL last loaded into either page, the view visibility,
 * storage.json, the log, or the owned purchases. Messages within a test depend on earlier ones,
 * because language, no-ads time and owned purchases carry over from one message to the next.
 */
package com.belvarel.markettrends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs of the widget page: 3, 5 to 14, driven through the main WebView's native object. */
public class MainPageTest extends AppHarness {

    /**
     * No-ads value one hour after class load, in milliseconds. For example, 1 700 000 000 000
     * becomes a till of 1 700 003 600 000.
     */
    private static final String HOUR_AHEAD = "{\"till\":" + (System.currentTimeMillis() + 3600_000L) + "}";

    @Test
    public void appLoadedConnectsWidget() throws Exception {
        launch();
        exec(mainPage(), "{\"type\":\"app_loaded\"}");
        // awaitScript returns the whole javascript: URL, so the checks below prove that all these
        // widget calls arrive in the same script as connect.
        String script = awaitScript(mainPage(), "widget.connect(");
        assertTrue(script.contains("widget.setServer(\"" + activity.getString(R.string.server_socket_link) + "\");"));
        assertTrue(script.contains("widget.setSymbols(\"" + activity.getString(R.string.symbols_list) + "\");"));
        assertTrue(script.contains("widget.setDeviceType(\"android\");"));
        assertTrue(script.contains("widget.startLeadsWithHost(\"" + activity.getString(R.string.server_address) + "\")"));
    }

    @Test
    public void minAppVersionGatesUpdateOrLogsIn() throws Exception {
        launch();
        // StartTest finds installed_app_version 35. A minimum of 36 is above it, so an alert that
        // cannot be closed offers the store; a minimum of 35 equals it, so login goes ahead.
        exec(mainPage(), "{\"type\":\"min_app_version\",\"data\":{\"client_min\":{\"num\":36}}}");
        String alert = awaitScript(popupPage(), "Bridge.showPopup(\"alert\"");
        assertTrue(alert.contains("\"text\":\"__{error.update.application}__\",\"closable\":false"));
        assertTrue(alert.contains("open_at_store"));

        exec(mainPage(), "{\"type\":\"min_app_version\",\"data\":{\"client_min\":{\"num\":35}}}");
        String login = awaitScript(mainPage(), "widget.login(");
        assertTrue(login.startsWith("javascript:widget.login(\"" + DEVICE_ID + "\",\"{\\\"banner\\\":{\\\"id\\\":\\\"BANNER\\\""));
        // The login script ends by passing a bound native.exec that sends login_callback back, so
        // the page can report the end of login.
        assertTrue(login.endsWith("native.exec.bind(native,\"{\\\"type\\\":\\\"login_callback\\\"}\"));"));
    }

    @Test
    public void loginCallbackShowsServersAdUnlessPaused() throws Exception {
        launch();
        exec(mainPage(), "{\"type\":\"login_callback\"}");
        String page = awaitScript(popupPage(), "Bridge.showPage(\"brokerAd\"");
        assertTrue(page.contains("\"title\":\"Trade with a regulated broker\""));

        // With the language set to de, the same login_callback shows an interstitial ad instead of
        // the server's broker page.
        exec(mainPage(), "{\"type\":\"set_language\",\"data\":{\"language\":\"de\"}}");
        exec(mainPage(), "{\"type\":\"login_callback\"}");
        assertLogged("MobileAds", "interstitial shown: " + activity.getString(R.string.gad_interstitial_key));

        exec(mainPage(), "{\"type\":\"set_language\",\"data\":{\"language\":\"en\"}}");
        exec(mainPage(), "{\"type\":\"algo_loginCallback\",\"data\":{\"noads\":" + HOUR_AHEAD + "}}");
        exec(mainPage(), "{\"type\":\"login_callback\"}");
        // set_language reloads the popup page (see PopupPageTest), so a last URL still equal to
        // index.html after settling shows that login_callback sent no popup script while no-ads
        // time lies ahead.
        settle();
        assertEquals("file:///android_asset/popup_webview/index.html", lastUrl(popupPage()));
    }

    @Test
    public void loginCallbackAsksToRateOnEleventhStart() throws Exception {
        // Ten starts are saved before launch, and launch counts one more, so login_callback runs
        // on the eleventh start.
        Utils.saveToFile(storageFile().getPath(), "{\"amount_of_starts\":10}");
        launch();
        exec(mainPage(), "{\"type\":\"login_callback\"}");
        assertEquals("javascript:Bridge.showPopup(\"rateApp\", {});", awaitScript(popupPage(), "rateApp"));
        assertTrue(storage().getLong("rate_app_last_timestamp") > 0);
    }

    @Test
    public void algoLoginHidesOrShowsAdsAndSendsOwnedPurchases() throws Exception {
        launch();
        buy("purchase10", "wooden");
        long till = System.currentTimeMillis() + 3600_000L;
        exec(mainPage(), "{\"type\":\"algo_loginCallback\",\"data\":{\"noads\":{\"till\":" + till + "}}}");
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // The stored value is in seconds: integer division turns a till of 1 700 003 600 123 ms
        // into 1 700 003 600.
        assertEquals(till / 1000, storage().getLong("ads_dont_show_till_sec"));
        assertTrue(awaitScript(mainPage(), "widget.sendBillingToken(").contains("{name: \"wooden\",orderId: \"GPA."));

        // A till of 1000 ms lies in the past. The ad view shows again and 1000 / 1000 = 1 is
        // stored.
        exec(mainPage(), "{\"type\":\"algo_loginCallback\",\"data\":{\"noads\":{\"till\":1000}}}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(1, storage().getLong("ads_dont_show_till_sec"));
    }

    @Test
    public void trackEventLogsFlurryEventAndSkipsMissingData() throws Exception {
        launch();
        // A message without data must not stop the bridge, since the next message still logs its
        // event.
        exec(mainPage(), "{\"type\":\"track_event\"}");
        exec(mainPage(), "{\"type\":\"track_event\",\"data\":{\"name\":\"chart_opened\"}}");
        assertLogged("FlurryAgent", "event chart_opened");
    }

    @Test
    public void rewardPopupShownUnlessAdsDisabled() throws Exception {
        launch();
        exec(mainPage(), "{\"type\":\"show_notification_reward_popup\"}");
        assertEquals("javascript:Bridge.showPopup(\"notificationReward\", {});", awaitScript(popupPage(), "notificationReward"));

        // The market popup is opened first, so a last URL that stays on it proves that the reward
        // popup was not shown while ads are off.
        exec(mainPage(), "{\"type\":\"show_market\"}");
        exec(mainPage(), "{\"type\":\"algo_loginCallback\",\"data\":{\"noads\":" + HOUR_AHEAD + "}}");
        exec(mainPage(), "{\"type\":\"show_notification_reward_popup\"}");
        assertEquals("javascript:Bridge.showPopup(\"market\", {});", lastUrl(popupPage()));
    }

    @Test
    public void allocPopupFollowsStatusAndBalance() throws Exception {
        launch();
        // status true picks notificationFree. With status false, a zero balance picks
        // notificationReward with empty data and a positive balance picks notificationAlloc. Only
        // the free and alloc popups get the message data.
        exec(mainPage(), "{\"type\":\"show_alloc_notification_popup\",\"data\":{\"status\":true,\"balance\":0}}");
        assertEquals("javascript:Bridge.showPopup(\"notificationFree\", {\"status\":true,\"balance\":0});", lastUrl(popupPage()));
        exec(mainPage(), "{\"type\":\"show_alloc_notification_popup\",\"data\":{\"status\":false,\"balance\":0}}");
        assertEquals("javascript:Bridge.showPopup(\"notificationReward\", {});", lastUrl(popupPage()));
        exec(mainPage(), "{\"type\":\"show_alloc_notification_popup\",\"data\":{\"status\":false,\"balance\":3}}");
        assertEquals("javascript:Bridge.showPopup(\"notificationAlloc\", {\"status\":false,\"balance\":3});", lastUrl(popupPage()));
    }

    @Test
    public void showMarketOpensMarketPopup() throws Exception {
        launch();
        exec(mainPage(), "{\"type\":\"show_market\"}");
        assertEquals("javascript:Bridge.showPopup(\"market\", {});", lastUrl(popupPage()));
    }

    @Test
    public void billingAnswerConsumesOrderAndKeepsLaterNoAdsTime() throws Exception {
        launch();
        buy("purchase25", "bronze");
        awaitScript(mainPage(), "widget.sendBillingToken(");
        List<Purchase> owned = new ArrayList<>();
        // queryPurchases calls back at once, so owned is filled before the next line.
        activity.billingManager.queryPurchases(owned::addAll);
        long till = System.currentTimeMillis() + 3600_000L;

        exec(mainPage(), "{\"type\":\"billing_handleAnswer\",\"data\":{\"orderId\":\"" + owned.get(0).getOrderId()
                + "\",\"noads\":{\"till\":" + till + "}}}");
        // The assertion runs inside the callback. An empty list means the order id from the answer
        // was consumed.
        activity.billingManager.queryPurchases(purchases -> assertTrue(purchases.isEmpty()));
        assertEquals(till / 1000, storage().getLong("ads_dont_show_till_sec"));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // An answer without an order id and with a past till leaves the stored later time
        // unchanged, yet still turns the ad view visible.
        exec(mainPage(), "{\"type\":\"billing_handleAnswer\",\"data\":{\"noads\":{\"till\":1000}}}");
        assertEquals(till / 1000, storage().getLong("ads_dont_show_till_sec"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void bannerShowOpensBrokerPageWithPartnersButton() throws Exception {
        launch();
        exec(mainPage(), "{\"type\":\"banner_show\",\"data\":{\"title\":\"Partner\"}}");
        assertEquals("javascript:Bridge.showPage(\"brokerAd\", {\"title\":\"Partner\",\"isPartnersButton\":true});",
                lastUrl(popupPage()));
    }

    @Test
    public void accessKeyIsSignedInBothPages() throws Exception {
        launch();
        String key = "{\"type\":\"generate_accessKey\",\"data\":{\"timestamp\":1700000000,\"callback\":\"onKey\"}}";
        exec(mainPage(), key);
        // The same timestamp gives the same key from both pages, so the key depends on the message
        // and not on which page asks.
        assertEquals("javascript:onKey('f7b09dad895b9c4800eb0afca06d1ef5e8d5357e');", lastUrl(mainPage()));
        exec(popupPage(), key);
        assertEquals("javascript:onKey('f7b09dad895b9c4800eb0afca06d1ef5e8d5357e');", lastUrl(popupPage()));
    }
}
