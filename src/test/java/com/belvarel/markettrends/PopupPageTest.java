/*
 * Checks the messages that the popup page sends to its native object: language reload, showing and
 * closing the popup view, rating, broker leads, rewarded video, notification confirms and market
 * purchases. Each test launches the app, calls exec on the popup WebView, and reads the pages'
 * last URLs, view visibility, storage.json, started activities or the log.
 */
package com.belvarel.markettrends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs of the popup page: 4 (document_loaded), 15 to 20, driven through the popups WebView's native object. */
public class PopupPageTest extends AppHarness {

    @Test
    public void languageIsStoredReloadsPopupPageAndReachesItsCallback() throws Exception {
        launch();
        // Opening the market first makes the popup's last URL a script, so the switch back to
        // index.html proves that the page was reloaded.
        exec(mainPage(), "{\"type\":\"show_market\"}");
        exec(mainPage(), "{\"type\":\"set_language\",\"data\":{\"language\":\"de-DE\"}}");
        assertEquals("de-DE", storage().getString("client_language"));
        assertEquals("file:///android_asset/popup_webview/index.html", lastUrl(popupPage()));
        exec(popupPage(), "{\"type\":\"document_loaded\",\"data\":{\"callback\":\"Bridge.setLanguage\"}}");
        // The stored tag de-DE reaches the page's callback as de.
        assertEquals("javascript:Bridge.setLanguage(\"de\")", lastUrl(popupPage()));
    }

    @Test
    public void popupViewShowsClosesAndTakesBackKey() throws Exception {
        launch();
        exec(popupPage(), "{\"type\":\"show_view\"}");
        assertEquals(View.VISIBLE, popupPage().getVisibility());
        // While the popup view is visible, the back key goes to the popup page and the activity
        // keeps running. Once the view is closed, the back key finishes it.
        activity.onBackPressed();
        idle();
        assertEquals("javascript:Bridge.onBackButtonPressed();", lastUrl(popupPage()));
        assertFalse(activity.isFinishing());

        exec(popupPage(), "{\"type\":\"close\"}");
        assertEquals(View.GONE, popupPage().getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateAppOpensStoreOnceAndLaterDoesNothing() throws Exception {
        launch();
        exec(popupPage(), "{\"type\":\"rate_later\"}");
        // rate_later neither opens the store nor sets the flag. Only rate_app does both.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(storage().getBoolean("dont_show_rateapp"));

        exec(popupPage(), "{\"type\":\"rate_app\"}");
        assertTrue(storage().getBoolean("dont_show_rateapp"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belvarel.markettrends", store.getDataString());
    }

    @Test
    public void leadEventsStoreFlagsLogEventsAndOpenBrokers() throws Exception {
        launch();
        // With never false, the lead popup is only postponed. With never true, two separate flags
        // are stored.
        exec(popupPage(), "{\"type\":\"lead_on_later\",\"data\":{\"never\":false}}");
        assertLogged("FlurryAgent", "event lead_popup_later");
        assertFalse(storage().getBoolean("dont_show_leads"));
        exec(popupPage(), "{\"type\":\"lead_on_later\",\"data\":{\"never\":true}}");
        assertTrue(storage().getBoolean("dont_show_leads"));
        assertTrue(storage().getBoolean("leads_dontshow_selected"));

        exec(popupPage(), "{\"type\":\"lead_sent\"}");
        // lead_sent logs its event with the session parameter.
        assertLogged("FlurryAgent", "event lead_popup_sent {session=1}");
        exec(popupPage(), "{\"type\":\"leads_open_store\"}");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://downloads.broker.example/"));
        exec(popupPage(), "{\"type\":\"lead_back\"}");
        assertLogged("FlurryAgent", "event leads_back");
        exec(popupPage(), "{\"type\":\"show_brokers\"}");
        assertEquals("javascript:widget.showBrokers();", lastUrl(mainPage()));
    }

    @Test
    public void rewardedVideoAddsNotificationOrAlertsOnLoadFailure() throws Exception {
        launch();
        exec(popupPage(), "{\"type\":\"show_view\"}");
        // The popup view is shown first so the test can check that a watched video hides it again,
        // after the widget is given 60 through addNotification.
        exec(popupPage(), "{\"type\":\"notification_reward_watch_now\"}");
        assertEquals("javascript:widget.addNotification(60);", awaitScript(mainPage(), "addNotification"));
        assertEquals(View.GONE, popupPage().getVisibility());

        // With no active network info, Utils.isNetworkAvailable returns false. The app is launched
        // again so the new activity starts without a network, and the video load fails with an
        // alert.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        exec(popupPage(), "{\"type\":\"notification_reward_watch_now\"}");
        assertEquals("javascript:Bridge.showPopup(\"alert\", {\"text\":\"__{rewarded.video.load.error}__\"});",
                awaitScript(popupPage(), "alert"));
    }

    @Test
    public void confirmsRunWidgetCallsAndCancelsDoNothing() throws Exception {
        launch();
        exec(popupPage(), "{\"type\":\"notification_alloc_confirm\",\"data\":{\"timeframe\":\"H1\",\"cooldown\":30}}");
        // The alloc confirm passes its data through unchanged and then maps its timeframe to its
        // cooldown for coolDown.
        assertEquals("javascript:widget.allocNotification({\"timeframe\":\"H1\",\"cooldown\":30});widget.coolDown({\"H1\": 30})",
                lastUrl(mainPage()));
        exec(popupPage(), "{\"type\":\"notification_free_confirm\",\"data\":{\"symbol\":\"EURUSD\"}}");
        assertEquals("javascript:widget.freeNotification({\"symbol\":\"EURUSD\"});", lastUrl(mainPage()));

        // Neither cancel sends anything to the main page, so its last URL stays the
        // free-notification script.
        exec(popupPage(), "{\"type\":\"notification_alloc_cancel\"}");
        exec(popupPage(), "{\"type\":\"notification_free_cancel\"}");
        assertEquals("javascript:widget.freeNotification({\"symbol\":\"EURUSD\"});", lastUrl(mainPage()));
    }

    @Test
    public void marketBuysStoreItemsVideoAndPartnerSignup() throws Exception {
        launch();
        buy("purchase75", "silver");
        assertTrue(awaitScript(mainPage(), "widget.sendBillingToken(").contains("{name: \"silver\",orderId: \"GPA."));
        assertEquals("javascript:bought(true);", lastUrl(popupPage()));

        // The silver item bought above is still owned, since nothing consumed it. Buying it a
        // second time ends in the closable billing error alert.
        buy("purchase75", "silver");
        assertEquals("javascript:Bridge.showPopup(\"alert\", {\"text\":\"__{error.billing}__\",\"closable\":true,});",
                lastUrl(popupPage()));

        // This purchase is made without BillingClient.payNextPurchase, so no gold token reaches
        // the main page and its last script still names silver.
        exec(popupPage(), "{\"type\":\"market_buy_element\",\"data\":{\"item_id\":\"purchase150\",\"algo_id\":\"gold\",\"callback\":\"bought\"}}");
        assertTrue(lastUrl(mainPage()).contains("{name: \"silver\","));
        exec(popupPage(), "{\"type\":\"market_buy_element\",\"data\":{\"item_id\":\"#signup-partner\"}}");
        assertEquals("javascript:widget.showBrokers();", lastUrl(mainPage()));

        // The video item sends a token named v1, not an order, once the video has run.
        exec(popupPage(), "{\"type\":\"market_buy_element\",\"data\":{\"item_id\":\"#video-ad\"}}");
        assertEquals("javascript:widget.sendBillingToken({name:'v1'});", awaitScript(mainPage(), "name:'v1'"));
    }
}
