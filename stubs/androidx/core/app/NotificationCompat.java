// Stand-in for androidx.core's NotificationCompat, as the app calls it: Builder builds on
// android.app.Notification.Builder, BigTextStyle and InboxStyle on the platform's styles.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    /** A notification style; setStyle hands it to the builder. */
    public abstract static class Style {
        /**
         * Package-private and abstract, so only this package can have concrete styles;
         * NotificationCompat's Style can be subclassed elsewhere.
         */
        abstract Notification.Style platformStyle();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override Notification.Style platformStyle() {
            return style;
        }
    }

    public static class InboxStyle extends Style {
        private final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle setSummaryText(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }

        @Override Notification.Style platformStyle() {
            return style;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * Needs API 26 for the platform channel-ID constructor; NotificationCompat's Builder takes
         * a channel ID on any level.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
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

        public Builder setStyle(Style style) {
            // A null style throws here; NotificationCompat's Builder accepts null and clears the
            // style.
            builder.setStyle(style.platformStyle());
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setGroup(String group) {
            builder.setGroup(group);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder setGroupSummary(boolean summary) {
            builder.setGroupSummary(summary);
            return this;
        }

        public Builder setGroupAlertBehavior(int behaviour) {
            builder.setGroupAlertBehavior(behaviour);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
