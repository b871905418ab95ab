/*
 * Stand-in for the Android support library's NotificationCompat (not served by any registry reachable here).
 * It hands on to android.app.Notification.Builder, so a real Notification comes out.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Needs API 26, since it calls the framework's channel constructor; the support
            // library's builder takes the channel id on any version and ignores it before API 26.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public abstract static class Style {
        Notification.Style style;
    }

    public static class BigTextStyle extends Style {
        public BigTextStyle bigText(CharSequence bigText) {
            style = new Notification.BigTextStyle().bigText(bigText);
            return this;
        }
    }

    public static class BigPictureStyle extends Style {
        public BigPictureStyle bigPicture(Bitmap picture) {
            style = new Notification.BigPictureStyle().bigPicture(picture);
            return this;
        }
    }
}
