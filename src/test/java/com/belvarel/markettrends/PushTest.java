/*
 * Checks the push side: a received Firebase message becomes one notification, and the app passes
 * its FCM token to a callback. The message test builds RemoteMessage data from key and value
 * pairs, runs a new messaging service on it, and reads the notification that results. The token
 * test goes through the launched activity.
 */
package com.belvarel.markettrends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 21 (push message) and 22 (FCM token). */
public class PushTest extends AppHarness {

    /**
     * data alternates keys and values. An odd count would fail with an out-of-bounds index on the
     * missing value.
     */
    private Notification receive(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Clearing earlier notifications lets the size check count only the one this message
        // shows.
        manager.cancelAll();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void pushMessageShowsNotificationWithTextOrPictureOpeningAppOrLink() throws Exception {
        Notification text = receive("title", "Gold", "message", "Gold is up 2%");
        assertEquals("channel_01", text.getChannelId());
        assertEquals("Gold", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gold is up 2%", text.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Gold is up 2%", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A message without a link opens MainActivity when tapped.
        assertEquals(MainActivity.class.getName(), shadowOf(text.contentIntent).getSavedIntent().getComponent().getClassName());

        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 lets the system pick a free port, and the URL below reads it back. The server
        // sends the launcher icon so that t4p_pic can be downloaded as the big picture.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        try {
            Notification picture = receive("title", "Oil", "message", "Oil is down",
                    "t4p_pic", "http://localhost:" + server.getAddress().getPort() + "/pic.png",
                    "t4p_link", "https://markettrends.example/oil");
            assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
            // A t4p_link makes the tap open that link instead of the activity.
            assertEquals("https://markettrends.example/oil", shadowOf(picture.contentIntent).getSavedIntent().getDataString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fcmTokenReachesCallbackAndNullCallbackIsIgnored() throws Exception {
        launch();
        String[] token = new String[1];
        activity.fetchFcmToken(result -> token[0] = (String) result);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token[0]);
        // A null callback must simply not throw.
        activity.fetchFcmToken(null);
    }
}
