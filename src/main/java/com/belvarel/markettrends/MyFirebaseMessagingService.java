/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived reads the title, text, link and picture address from the message's data map
 * and hands them to showNotification. That method builds the tap action, which is either a deep
 * link or the main activity, then picks a text or picture style and posts the notification. For
 * the picture style, downloadBitmap fetches and decodes the image on the calling thread before the
 * notification is posted.
 */
package com.belvarel.markettrends;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final Logger logger = Logger.getLogger(MyFirebaseMessagingService.class.getName());
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void showNotification(String title, String messageBody, String deepLink, String picUrl) {
        Intent intent;
        // A null or empty link opens MainActivity; any other value is parsed as a URI and sent as
        // ACTION_VIEW, so the system picks whatever activity handles it.
        if (null == deepLink || deepLink.length() <= 0) {
            intent = new Intent(this, MainActivity.class);
        } else {
            Uri uri = Uri.parse(deepLink);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the one registered in MainActivity.createNotificationChannel,
        // because Android O and later do not show notifications posted to an unregistered channel.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "channel_01")
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationCompat.Style style;
        if (null == picUrl || picUrl.length() <= 0) {
            style = new NotificationCompat.BigTextStyle().bigText(messageBody);
        } else {
            // The download blocks until it finishes and returns null on any failure.
            Bitmap newPic = downloadBitmap(picUrl);
            style = new NotificationCompat.BigPictureStyle().bigPicture(newPic);
        }
        notificationBuilder.setStyle(style);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Millisecond time is reduced modulo Integer.MAX_VALUE to fit an int, for example
        // 2147483648 becomes 1. Messages posted in different milliseconds therefore get distinct
        // ids and stack instead of replacing each other.
        int notificationId = (int) ((new Date().getTime()) % Integer.MAX_VALUE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Download image to place into a notification
     * @param uri image address
     * @return decoded image or null on failure
     */
    public static Bitmap downloadBitmap(String uri) {
        // Any exception, from a malformed address to a network error, is caught here, logged, and
        // turned into a null result.
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            final InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred at downloading banner for notification", e);
        }
        return null;
    }

    /**
     * Show a notification for the received FCM message.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData().size() > 0) {

        }

        if (remoteMessage.getNotification() != null) {

        }

        // Keys missing from the data map give null, which showNotification treats like an empty
        // link or picture.
        String msg = remoteMessage.getData().get("message");
        String title = remoteMessage.getData().get("title");
        String picUrl = remoteMessage.getData().get("t4p_pic");
        String link = remoteMessage.getData().get("t4p_link");

        showNotification(title, msg, link, picUrl);
    }
}
