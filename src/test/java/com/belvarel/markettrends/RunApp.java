package com.belvarel.markettrends;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app: MainActivity under Robolectric, its host here, with the brokers server stand-in;
 * then the widget page says it has loaded and asks to log in, as on a device. Not part of the test run:
 * mvn -B test -Dtest=RunApp
 */
public class RunApp extends AppHarness {

    @Test
    public void run() throws Exception {
        // Sends the app's log output to standard out, next to the printed URLs.
        ShadowLog.stream = System.out;
        launch();
        System.out.println("main page: " + lastUrl(mainPage()) + "\npopup page: " + lastUrl(popupPage()));
        exec(mainPage(), "{\"type\":\"app_loaded\"}");
        System.out.println("main page: " + awaitScript(mainPage(), "widget.connect"));
        exec(mainPage(), "{\"type\":\"min_app_version\",\"data\":{\"client_min\":{\"num\":35}}}");
        System.out.println("main page: " + awaitScript(mainPage(), "widget.login"));
    }
}
