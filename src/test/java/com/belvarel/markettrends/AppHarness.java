package com.belvarel.markettrends;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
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

import server.BrokersServer;

/**
 * Starts MainActivity under Robolectric, with the brokers server stand-in, and drives its pages
 * as the widget and popup pages do: through their "native" objects.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity launch() throws Exception {
        BrokersServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_address));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView mainPage() {
        return activity.findViewById(R.id.main_webview);
    }

    WebView popupPage() {
        return activity.findViewById(R.id.popups_webview);
    }

    static String lastUrl(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** Call native.exec(json) as the page's JavaScript does. */
    static void exec(WebView page, String json) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("native");
        Method exec = bridge.getClass().getMethod("exec", String.class);
        exec.setAccessible(true);
        exec.invoke(bridge, json);
        idle();
    }

    /** Wait for the app, on any thread, to run JavaScript holding the text in the page; returns it. */
    static String awaitScript(WebView page, String text) throws Exception {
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

    /** Give the app's background work time to run, then the main thread. */
    static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static File storageFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage.json");
    }

    static JSONObject storage() throws Exception {
        return new JSONObject(Utils.readStringFromFile(storageFile().getPath()));
    }

    static void assertLogged(String tag, String text) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        assertTrue(tag + " logged no " + text + ": " + messages, messages.stream().anyMatch(m -> m.contains(text)));
    }
}
