package com.belvarel.markettrends;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.android.billingclient.api.BillingClient;

import server.BrokersServer;

/**
 * Starts MainActivity under Robolectric, with the brokers server stand-in, and drives its pages
 * as the widget and popup pages do: through their "native" objects.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Set as ANDROID_ID before each launch; the login script is expected to start with this id.
     */
    static final String DEVICE_ID = "5f1d2c3b4a596877";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The server is started and the device id set before the activity is set up, so requests and
     * the login made during setup see both. setup() runs create, start, postCreate, resume and
     * visible.
     */
    MainActivity launch() throws Exception {
        BrokersServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_address));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs every task queued on the paused main looper. Work from other threads shows up only once
     * it has been posted there.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView mainPage() {
        return activity.findViewById(R.id.main_webview);
    }

    WebView popupPage() {
        return activity.findViewById(R.id.popups_webview);
    }

    /**
     * Only the latest load is kept, so a later load hides an earlier one.
     */
    static String lastUrl(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** Call native.exec(json) as the page's JavaScript does. */
    static void exec(WebView page, String json) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("native");
        Method exec = bridge.getClass().getMethod("exec", String.class);
        // Lets invoke reach exec even when the bridge's class is not public.
        exec.setAccessible(true);
        exec.invoke(bridge, json);
        // Loads the call posts to the main thread happen before the caller asserts.
        idle();
    }

    /** Wait for the app, on any thread, to run JavaScript holding the text in the page; returns it. */
    static String awaitScript(WebView page, String text) throws Exception {
        // Polls 250 times with 20 ms sleeps, about 5 s or more. A matching script replaced by
        // another load between two polls is missed.
        for (int i = 0; i < 250; i++) {
            idle();
            String url = lastUrl(page);
            if (url != null && url.startsWith("javascript:") && url.contains(text)) {
                return url;
            }
            Thread.sleep(20);
        }
        fail("no script with " + text + " in the page, last: " + lastUrl(page));
        return null;
    }

    /** Buy a store item through the popup page, paid by the billing stand-in. */
    void buy(String itemId, String algoId) throws Exception {
        // Must come before the buy request, so the purchase flow it starts is paid.
        BillingClient.payNextPurchase();
        exec(popupPage(), "{\"type\":\"market_buy_element\",\"data\":{\"item_id\":\"" + itemId
                + "\",\"algo_id\":\"" + algoId + "\",\"callback\":\"bought\"}}");
    }

    /** Give the app's background work time to run, then the main thread. */
    static void settle() throws Exception {
        // 25 rounds of 20 ms, about half a second. Used where a test checks that nothing happened,
        // so there is no script to wait for.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static File storageFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage.json");
    }

    static JSONObject storage() throws Exception {
        // Throws if the app has not written the file or it holds no JSON object.
        return new JSONObject(Utils.readStringFromFile(storageFile().getPath()));
    }

    /** Wait up to 5 s for the tag to log a message holding the text. */
    static void assertLogged(String tag, String text) throws Exception {
        List<String> messages = new ArrayList<>();
        // The list is rebuilt from the whole log on each pass. The first pass checks the empty
        // list, so the log is always read at least once.
        for (int i = 0; i < 250 && messages.stream().noneMatch(m -> m.contains(text)); i++) {
            idle();
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                messages.add(item.msg);
            }
            Thread.sleep(20);
        }
        assertTrue(tag + " logged no " + text + ": " + messages, messages.stream().anyMatch(m -> m.contains(text)));
    }
}
